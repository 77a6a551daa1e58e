/*
 * Starts the key server script as a child process with a PIN and any device entries, reads its
 * port from the first line it prints, and ends the process on close.
 */
package com.ellalin.quantum.qss.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the key server stand-in, stubs/keyserver.py, on a free loopback port. */
final class KeyServer implements AutoCloseable {
    final int port;
    private final Process process;

    KeyServer(String pin, String... devices) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/keyserver.py", "0", pin));
        for (String device : devices) {
            command.add("--device");
            command.add(device);
        }
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the script prints a line; null means its output closed before any
        // line was printed.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) {
            throw new IOException("the key server did not start");
        }
        // Parses what follows the last colon, so a line ending in ":43512" gives port 43512; a
        // non-numeric tail throws NumberFormatException.
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
