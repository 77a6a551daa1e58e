/*
 * Wraps one native QKDS client handle and forwards each call to SdkLib through JNA. The
 * constructor creates the handle, and every later method checks it first, returning RESULT_FAIL or
 * null when it is absent. A failed creation or a prior free() therefore turns calls into logged
 * no-ops. Native status codes pass through unchanged and are logged by their ResultMsg name;
 * getKey copies the native output buffer into a Java array of the reported length.
 */
package com.ellalin.quantum.qss.client.impl;

import com.ellalin.quantum.qss.client.IQkdsClient;
import com.ellalin.quantum.qss.client.impl.facade.SdkLib;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QkdsClient implements IQkdsClient {

	private static Logger log = LogManager.getLogger(QkdsClient.class.getName());
	/**
	 * Null until the native constructor returns a handle, and null again after free(); every
	 * method's guard depends on this.
	 */
	private Pointer handle = null;
	
	public QkdsClient(boolean fake) {
		handle = SdkLib.INSTANCE.qkds_client_new(fake);		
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
		
		SdkLib.INSTANCE.qkds_client_free(handle);
		// Clearing the field makes a second free() only log a warning, so the same handle never
		// reaches qkds_client_free twice.
		handle = null;
		log.debug("free CLIENTHANDLE success!");
	}

	/**
	 * 功能描述：Kms连接
	 * @param kudIpAddress KUD的ip地址
	 * @param kudPort KUD的端口
	 * @return RESULT_SUCCESS：成功, RESULT_CONNECT_TIME_OUT：超时
	 */
	@Override
	public int connect(String kudIpAddress, int kudPort) {
		log.info("ip = {}, port = {}", kudIpAddress, kudPort);
		
		if (handle == null) {
			log.warn("No handle");
			return ResultMsg.RESULT_FAIL;
		}
		
		// The native return code is passed on as is, e.g. RESULT_CONNECT_TIME_OUT (-2) when the
		// link times out.
		int ret = SdkLib.INSTANCE.qkds_client_connect(handle, kudIpAddress, kudPort);
		log.debug("ret = " + ResultMsg.errString(ret));
		return ret;
	}

	/**
	 * 功能描述：Kud连接认证
	 * @param devId 设备编号
 	 * @param preKeyFile 预置密钥文件
	 * @return RESULT_SUCCESS：成功, RESULT_FAIL：失败
	 */
	@Override
	public int auth(int devId, String preKeyFile) {
		log.info("devId = {}, preKeyFile = {}",  devId, preKeyFile);
		
		if (handle == null) {
			log.warn("No handle");
			return ResultMsg.RESULT_FAIL;
		}
		
		int ret = SdkLib.INSTANCE.qkds_client_auth(handle, devId, preKeyFile);
		log.debug("ret = " + ResultMsg.errString(ret));
		return ret;
	}

	/**
	 * 功能描述：获取密钥
	 * @param devId 设备编号
	 * @param ticket Ticket
	 * @return 返回密钥
	 */
	@Override
	public byte[] getKey(int devId, byte[] ticket) {
		log.debug("start getting key");
		log.info("devId = {}, ticket = {}", devId, ticket);

		if (handle == null) {
			log.warn("No handle");
			return null;
		}
		
		PointerByReference outKeys = new PointerByReference();
		IntByReference outKeyLen  = new IntByReference();
		// ticket must not be null, because its length is read here. The native side fills outKeys
		// with a pointer and outKeyLen with the byte count.
		int ret = SdkLib.INSTANCE.qkds_client_get_key(handle, devId, ticket, ticket.length, outKeys, outKeyLen);
		
		if(ret == ResultMsg.RESULT_SUCCESS) {
			// Copies exactly outKeyLen bytes from native memory; a reported length of 16 gives a
			// 16-byte key. Any other return code leads to null below.
			byte[] key = outKeys.getValue().getByteArray(0, outKeyLen.getValue());
			log.info("keyLen = " + key.length);
			return key;		
		}
		
		log.info("ret = " + ResultMsg.errString(ret));
		return null;
	}

	/**
	 * 功能描述：设置超时时间,用于设置建链时等待超时时间
	 * @param timeoutSeconds 超时时间，单位：秒
	 * @return RESULT_SUCCESS：成功, RESULT_FAIL：失败
	 */
	@Override
	public int setConnTimeout(int timeoutSeconds)
	{
		log.debug("seconds = " + timeoutSeconds);
		if (handle == null) {
			log.warn("No handle");
			return ResultMsg.RESULT_FAIL;
		}
		
		// The timeout is in seconds and goes to the native client without a range check.
		int ret = SdkLib.INSTANCE.qkds_client_set_conn_timeout(handle, timeoutSeconds);
		log.debug("ret = " + ResultMsg.errString(ret));
		return ret;
	}

	/**
	 * 功能描述：设置超时时间,用于设置会话过程中信息等待超时时间
	 * @param timeoutSeconds 超时时间，单位：秒
	 * @return RESULT_SUCCESS：成功, RESULT_FAIL：失败
	 */
	@Override
	public int setRespTimeout(int timeoutSeconds)
	{
		log.debug("seconds = " + timeoutSeconds);
		if (handle == null) {
			log.warn("No handle");
			return ResultMsg.RESULT_FAIL;
		}
		
		int ret = SdkLib.INSTANCE.qkds_client_set_resp_timeout(handle, timeoutSeconds);
		log.debug("ret = " + ResultMsg.errString(ret));
		return ret;
	}


}
