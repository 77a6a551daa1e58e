/*
 * Wraps one native QSSC client handle and forwards each call to SdkLib through JNA. auth logs in
 * to the server with IP, port and PIN. getTickets returns a ticket and a key session ID, and
 * encrypt and decrypt take that ID to choose the session key. Every method first checks the handle
 * and returns RESULT_FAIL, null or nothing when it is absent, as after a failed construction or
 * free(). Native output buffers are copied into Java arrays of the lengths they report.
 */
package com.ellalin.quantum.qss.client.impl;

import com.ellalin.quantum.qss.client.IQsscClient;
import com.ellalin.quantum.qss.client.impl.facade.SdkLib;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QsscClient implements IQsscClient{
    private static Logger log = LogManager.getLogger(QsscClient.class.getName());
    /**
     * Set by the constructor and cleared by free(); the guard in every method depends on this.
     */
    private Pointer handle = null;

    public QsscClient(boolean fake) {
        handle = SdkLib.INSTANCE.qssc_client_new(fake);

        if (handle != null) {
            log.debug("create client success!");
        } else {
            log.debug("create client fail!");

        }
    }

    /**
     * 释放客户端句柄
     */
    @Override
    public void free() {
        if (handle == null) {
            log.warn("No handle");
            return;
        }

        SdkLib.INSTANCE.qssc_client_free(handle);
        // With the field cleared, a repeated free() only warns and never passes the same handle to
        // qssc_client_free again.
        handle = null;
        log.debug("free CLIENTHANDLE success!");
    }


    /**
     * 功能描述：用户登陆
     * @param userPin 用户口令
     * @return 成功/失败
     */
    @Override
    public int auth(String qsscIP, int qsscPort, String userPin) {
        // The PIN is masked in the log, while the IP and port are logged in plain form.
        log.info("qsscIP = {}, qsscPort = {}, userPin = {}", qsscIP, qsscPort, "******");
        if (handle == null) {
            log.warn("No handle");
            return ResultMsg.RESULT_FAIL;
        }

        // The return code is passed through unchanged, so callers compare it with
        // ResultMsg.RESULT_SUCCESS.
        int ret = SdkLib.INSTANCE.qssc_client_auth(handle, qsscIP, qsscPort, userPin);
        log.debug("ret = " + ResultMsg.errString(ret));
        return ret;
    }


    /**
     * 功能描述：获取密钥Ticket和传输密钥标识
     * @param qkudIP qkudIP字符串
     * @param keyLen 密钥长度
     * @return 返回获取成功的密钥信息GetTicketsMsg
     */
    @Override
    public GetTicketsMsg getTickets(String qkudIP, int keyLen)
    {
        log.debug("start getting tickets");
        log.info("qkudIP = {}, businessID = {}", qkudIP, keyLen);

        if (handle == null) {
            log.warn("No handle");
            return null;
        }

        // Three out-parameters for the native call: a pointer to the ticket bytes, the ticket
        // length and the key session ID.
        PointerByReference 	outTicket 	       = new PointerByReference();
        IntByReference     	outTicketLen   = new IntByReference();
        LongByReference    	outKeySessionID  = new LongByReference();
        int ret = SdkLib.INSTANCE.qssc_client_get_tickets(handle, qkudIP,  keyLen,
                outTicket, outTicketLen,
                outKeySessionID);

        if(ret == ResultMsg.RESULT_SUCCESS) {
            // Copies outTicketLen bytes from the returned pointer. The session ID read with the
            // ticket becomes the sessionKeyID that encrypt and decrypt take.
            byte[] ticket = outTicket.getValue().getByteArray(0, outTicketLen.getValue());
            log.debug(Utils.printlnHexBinary(ticket, "        "));
            return new GetTicketsMsg(ticket, outKeySessionID.getValue());
        }

        log.info("ret = " + ResultMsg.errString(ret));
        return null;
    }


    /**
     * 功能描述：数据加密
     * @param sessionKeyID 会话密钥标识
     * @param plainData 需要加密的数据
     * @param dataLen 需要加密的数据长度
     * @return 返回加密后的数据
     */
    @Override
    public byte[] encrypt(long sessionKeyID, byte[] plainData, int dataLen) {
        log.debug("start encrypting");
        log.info("uSessionKeyID = {}, pPlainData = {}, dataLen = {}", sessionKeyID, plainData, dataLen);

        if (handle == null) {
            log.warn("No handle");
            return null;
        }

        PointerByReference 	pEncryptedData 	    	= new PointerByReference();
        IntByReference     	 encryptedLen	    	= new IntByReference();
        // dataLen is passed as given, not taken from plainData.length, so it limits how many bytes
        // the native side reads.
        int ret = SdkLib.INSTANCE.qssc_client_encrypt(handle, sessionKeyID, plainData, dataLen,
                pEncryptedData, encryptedLen);

        if(ret == ResultMsg.RESULT_SUCCESS) {
            // Copies encryptedLen bytes of ciphertext from native memory; any other return code
            // yields null.
            byte[] encryptedData = pEncryptedData.getValue().getByteArray(0, encryptedLen.getValue());
            log.debug("pEncryptedData = {}, encryptedLen = {}", Utils.bytes2HexAndASCII(encryptedData, "        "), encryptedData.length);
            return encryptedData;
        }

        log.info("ret = " + ResultMsg.errString(ret));
        return null;
    }


    /**
     * 功能描述：数据解密
     * @param sessionKeyID 传输密钥标识
     * @param encryptedData 加密数据
     * @param encryptedLen 加密数据长度
     * @return 返回解密后的原文
     */
    @Override
    public byte[] decrypt(long sessionKeyID, byte[] encryptedData, int encryptedLen) {
        log.debug("start decrypting");
        log.info("uSessionKeyID = {}, pEncryptedData = {}, encryptedLen = {}", sessionKeyID, encryptedData, encryptedLen);

        if (handle == null) {
            log.warn("No handle");
            return null;
        }

        PointerByReference 	pPlainData 	    	= new PointerByReference();
        IntByReference     	dataLen	    		= new IntByReference();
        int ret = SdkLib.INSTANCE.qssc_client_decrypt(handle, sessionKeyID,  encryptedData,
                encryptedLen, pPlainData, dataLen);
        if(ret == ResultMsg.RESULT_SUCCESS) {
            // The plaintext length comes from the native side and may differ from encryptedLen.
            byte[] plainData = pPlainData.getValue().getByteArray(0, dataLen.getValue());
            log.debug("dataLen = {}, pPlainData = {}", plainData.length, new String(plainData));
            return plainData;
        }

        log.info("ret = " + ResultMsg.errString(ret));
        return null;

    }

    /**
     * 功能描述：空操作
     */
    @Override
    public void facadeNoop()
    {
        // facade_noop takes no handle, but the call is still skipped when this client holds none.
        if (handle == null) {
            log.warn("No handle");
            return;
        }

        SdkLib.INSTANCE.facade_noop();

    }
    /**
     * Runs the same native device check as Qss.detectDevice, but returns RESULT_FAIL when this
     * client has no handle.
     */
    public int detectDevice(){
        if (handle == null) {
            log.warn("No handle");
            return ResultMsg.RESULT_FAIL;
        }
        return SdkLib.INSTANCE.qss_detect_device();
    }
}
