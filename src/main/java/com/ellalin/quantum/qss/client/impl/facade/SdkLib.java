/*
 * JNA binding that maps native functions onto Java methods, loaded once into a shared instance.
 * Two handle-based clients are created with their new function, passed as the first argument to
 * each later call, and released with their free function. Variable-size results come back through
 * a pointer reference paired with a length reference.
 */
package com.ellalin.quantum.qss.client.impl.facade;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The native SDK library facade.
 *
 * <p>A JNA binding to the native client facade library.
 */
public interface SdkLib extends Library {
  /**
   * The library name depends on the platform: "libqssClientFacade-0" on Windows and "qtsdk"
   * elsewhere. If it cannot be loaded, initialising this interface fails.
   */
  SdkLib INSTANCE = Native.loadLibrary(Platform.isWindows() ?
          "libqssClientFacade-0" : "qtsdk", SdkLib.class);

  Pointer qssc_client_new(boolean debug);
  void qssc_client_free(Pointer client);

  int qssc_client_auth(Pointer client, String host, int port, String userPin);
  /**
   * The native side fills in the ticket buffer, its length and the session id through the three
   * references.
   */
  int qssc_client_get_tickets(Pointer client, String remoteIpAddress, int keySize,
                              PointerByReference keyTickets, IntByReference keyTicketsLength,
                              LongByReference keySessionId);

  int qssc_client_encrypt(Pointer client, long keyId, byte[] input, int inputLength,
                          PointerByReference output, IntByReference outputLength);
  int qssc_client_decrypt(Pointer client, long keyId, byte[] input, int inputLength,
                          PointerByReference output, IntByReference outputLength);

  Pointer qkds_client_new(boolean debug);
  void qkds_client_free(Pointer client);

  int qkds_client_connect(Pointer client, String host, int port);
  int qkds_client_auth(Pointer client, int devId, String preKeyFile);
  int qkds_client_get_key(Pointer client, int devId, byte[] ticket, int ticketLength,
                          PointerByReference output, IntByReference outputLength);
  int qkds_client_set_conn_timeout(Pointer client, int timeout);
  int qkds_client_set_resp_timeout(Pointer client, int timeout);

  /**
   * These take the key bytes and their length directly, with no client handle.
   */
  int qss_encrypt(byte[] input, int inputLength, byte[] key, int keyLength,
                  PointerByReference output, IntByReference outputLength);
  int qss_decrypt(byte[] input, int inputLength, byte[] key, int keyLength,
                  PointerByReference output, IntByReference outputLength);
  int qss_detect_device();

  void facade_noop();
}
