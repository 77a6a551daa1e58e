package com.ellalin.quantum.qss.client;

/**
 * Backed by one native handle in QkdsClient. Once free() has run, or if creation failed, every
 * call returns RESULT_FAIL or null without reaching the native library.
 */
public interface IQkdsClient {

	/**
	 * 释放客户端句柄
	 */
	public abstract void free();

	/**
	 * 功能描述：Kms连接
	 * @param kudIpAddress KUD的ip地址
	 * @param kudPort KUD的端口
	 * @return RESULT_SUCCESS：成功, RESULT_CONNECT_TIME_OUT：超时
	 */
	public abstract int connect(String kudIpAddress, int kudPort);

	/**
	 * 功能描述：Kud连接认证
	 * @param devId 设备编号
	 * @param preKeyFile 预置密钥文件
	 * @return RESULT_SUCCESS：成功, RESULT_FAIL：失败
	 */
	public abstract int auth(int devId, String preKeyFile);

	/**
	 * 功能描述：获取密钥
	 * @param devId 设备编号
	 * @param ticket Ticket
	 * @return 返回密钥
	 */
	public abstract byte[] getKey(int devId, byte[] ticket);

	/**
	 * 功能描述：设置超时时间,用于设置建链时等待超时时间
	 * @param timeoutSeconds 超时时间，单位：秒
	 * @return RESULT_SUCCESS：成功, RESULT_FAIL：失败
	 */
	public abstract int setConnTimeout(int timeoutSeconds);

	/**
	 * 功能描述：设置超时时间,用于设置会话过程中信息等待超时时间
	 * @param timeoutSeconds 超时时间，单位：秒
	 * @return RESULT_SUCCESS：成功, RESULT_FAIL：失败
	 */
	public abstract int setRespTimeout(int timeoutSeconds);

}
