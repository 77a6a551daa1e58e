/*
 * A stateless wrapper over the native symmetric encrypt, decrypt and device check. Each call
 * passes the caller's buffer, lengths and key straight to SdkLib and copies the native output into
 * a new array. Unlike the two clients it holds no handle, so nothing has to be created or freed
 * first.
 */
package com.ellalin.quantum.qss.client.impl;

import com.ellalin.quantum.qss.client.IQss;
import com.ellalin.quantum.qss.client.impl.facade.SdkLib;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Qss implements IQss {
    private static Logger log = LogManager.getLogger(Qss.class.getName());


    public byte[] encrypt(byte[] inbuf, int inLen, byte[] key, int keyLen) {
        log.debug("start encrypting");
        // The key is masked in the log; only its length and a hex dump of the input are written.
        log.info("inLen = {}, in = \n{}\nkeyLen = {}, key = \n{}\n", inLen, Utils.bytes2HexAndASCII(inbuf, "        "), keyLen, "        ******");

        PointerByReference outbuf = new PointerByReference();
        IntByReference     outLen = new IntByReference();
        // inLen and keyLen are passed as given rather than taken from the arrays, so they decide
        // how many bytes the native side reads.
        int ret = SdkLib.INSTANCE.qss_encrypt(inbuf, inLen, key, keyLen, outbuf, outLen);

        if (ret == ResultMsg.RESULT_SUCCESS) {
            // On success outbuf points to native memory holding outLen bytes, and the caller
            // receives this copy; any other code returns null.
            byte[] buf = outbuf.getValue().getByteArray(0, outLen.getValue());
            log.debug("outLen = " + buf.length + ", outbuf = \n" + Utils.bytes2HexAndASCII(buf, "        ") + "\n");
            return buf;
        }

        log.info("ret = " + ResultMsg.errString(ret));
        return null;
    }

    public byte[] decrypt(byte[] inbuf, int inLen, byte[] key, int keyLen) {
        log.debug("start decrypting");
        log.info("inLen = {}, in = \n{}\nkeyLen = {}, key = \n{}\n", inLen, Utils.bytes2HexAndASCII(inbuf, "        "), keyLen, "        ******");

        PointerByReference outbuf = new PointerByReference();
        IntByReference     outLen = new IntByReference();
        int ret = SdkLib.INSTANCE.qss_decrypt(inbuf, inLen, key, keyLen, outbuf, outLen);

        if (ret == ResultMsg.RESULT_SUCCESS) {
            byte[] buf = outbuf.getValue().getByteArray(0, outLen.getValue());
            // The decrypted bytes are logged as a string using the platform charset.
            log.debug("outLen = " + buf.length + ", outbuf = \n" + new String(buf) + "\n");
            return buf;
        }

        log.info("ret = " + ResultMsg.errString(ret));
        return null;
    }

    @Override
    public int detectDevice() {
        // No handle is involved, so this runs even when no client exists.
        return SdkLib.INSTANCE.qss_detect_device();
    }

}
