package com.ellalin.quantum.qss.client;

import com.ellalin.quantum.qss.client.impl.GetTicketsMsg;

/**
 * One handle per client: auth first, then getTickets for a ticket and key session id. That id is
 * what encrypt and decrypt take as uSessionKeyID. free() ends the handle.
 */
public interface IQsscClient {

	/**
	 * 释放句柄，释放连接信息
	 */
	public abstract void free();

	/**
	 * 说明：入口函数，用户登录，完成会话密钥协商操作
	 *
	 * @param QssIpAddress QSS服务器IP地址
	 * @param QssPort QSS服务监听端口
	 * @param UserPin 用户口令
	 * @return RESULT_SUCCESS:成功	其他:失败
	 */
	public abstract int auth(String QssIpAddress, int QssPort, String UserPin);

	/**
	 * 说明：会话密钥协商时，获取会话密钥和密钥Ticket接口函数
	 *
	 * @param RemoteIpAddress KMS的IP地址
	 * @param key_len         密钥长度
	 * @return 返回获取到的密钥和密钥标识
	 */
	public abstract GetTicketsMsg getTickets(String RemoteIpAddress, int key_len);

	/**
	 * 功能描述：数据加密函数
	 *
	 * @param uSessionKeyID 密钥编号
	 * @param pPlainData    数据明文
	 * @param uPlainDataSize 数据明文长度
	 * @return 返回加密后的密文
	 */
	public abstract byte[] encrypt(long uSessionKeyID, byte[] pPlainData, int uPlainDataSize);

	/**
	 * 功能描述：数据解密函数，解密密文
	 * @param uSessionKeyID 密钥编号
	 * @param pEncryptedData 加密数据密文
	 * @param uEncryptedDataSize 数据密文长度
	 */
	public abstract byte[] decrypt(long uSessionKeyID, byte[] pEncryptedData, int uEncryptedDataSize);

	/**
	 * 功能描述：检测加密卡设备
	 */
	public abstract int detectDevice();

	/**
	 * 空操作
	 */
	public abstract void facadeNoop();

}
