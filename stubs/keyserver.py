#!/usr/bin/env python3
"""Stand-in for the vendor's key server, which can't be had here.

Listens on 127.0.0.1 at PORT (0 picks a free one) and prints "listening on 127.0.0.1:PORT" once it
does. Users sign in with PIN; each --device ID=FILE lets device ID sign in with the key that FILE
holds. Standard library only.

    python3 stubs/keyserver.py PORT PIN [--device ID=FILE ...]

The protocol is line-based, one request and one answer a line; binary values travel as hex. Every
refusal is "NO <code>", the code being -1 unless told otherwise.

    AUTH <pin>                    -> OK
    TICKET <device> <key length>  -> OK <ticket> <key session id> <key>   (after AUTH)
    DEVICE <id> <preset key>      -> OK
    KEY <id> <ticket>             -> OK <key>   (after DEVICE as that id; NO -2 for a ticket
                                                 never issued)
"""
import argparse
import itertools
import os
import socketserver
import threading

RESULT_FAIL = -1
TICKET_ILLEGAL = -2
TICKET_LEN = 16


class KeyServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, port, pin, devices):
        super().__init__(("127.0.0.1", port), Connection)
        self.pin = pin
        self.devices = devices  # device id -> its preset key
        self.keys = {}  # ticket -> key, for the devices that redeem the tickets
        self.session_ids = itertools.count(1)
        self.lock = threading.Lock()

    def issue_ticket(self, key_len):
        key, ticket = os.urandom(key_len), os.urandom(TICKET_LEN)
        with self.lock:
            self.keys[ticket] = key
            return ticket, next(self.session_ids), key


class Connection(socketserver.StreamRequestHandler):
    def handle(self):
        self.signed_in = False
        self.device = None
        for line in self.rfile:
            command, _, rest = line.decode("utf-8", "replace").rstrip("\r\n").partition(" ")
            answer = getattr(self, "do_" + command.lower(), None)
            try:
                reply = answer(rest) if answer else None
            except ValueError:
                reply = None
            self.wfile.write(((reply or "NO %d" % RESULT_FAIL) + "\n").encode())

    def do_auth(self, pin):
        self.signed_in = pin == self.server.pin
        return "OK" if self.signed_in else None

    def do_ticket(self, rest):
        device, key_len = rest.split(" ")
        if not self.signed_in or not device or int(key_len) < 1:
            return None
        ticket, session_id, key = self.server.issue_ticket(int(key_len))
        return "OK %s %d %s" % (ticket.hex(), session_id, key.hex())

    def do_device(self, rest):
        device, key = rest.split(" ")
        matches = self.server.devices.get(int(device)) == bytes.fromhex(key)
        self.device = int(device) if matches else None
        return "OK" if matches else None

    def do_key(self, rest):
        device, ticket = rest.split(" ")
        if self.device is None or int(device) != self.device:
            return None
        key = self.server.keys.get(bytes.fromhex(ticket))
        return "OK " + key.hex() if key else "NO %d" % TICKET_ILLEGAL


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("port", type=int)
    parser.add_argument("pin")
    parser.add_argument("--device", action="append", default=[], metavar="ID=FILE")
    args = parser.parse_args()
    devices = {}
    for device in args.device:
        device_id, _, path = device.partition("=")
        with open(path, "rb") as preset:
            devices[int(device_id)] = preset.read()
    with KeyServer(args.port, args.pin, devices) as server:
        print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()
