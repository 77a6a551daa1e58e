package com.ellalin.quantum.qss.client;

/**
 * Holds no handle, so unlike the client interfaces it has no free() and needs no connect or auth
 * step first.
 */
public interface IQss {

	 /**
	  * 功能描述：加密数据
	  * @param inbuf 需加密的数据
	  * @param inLen 需加密的数据长度
	  * @param key 密钥
	  * @param keyLen 密钥长度 
	  */
	 public byte[] encrypt(byte[] inbuf, int inLen, byte[] key, int keyLen);

	 /**
	  * 功能描述：解密数据
	  * @param inbuf 需被解密的数据
	  * @param inLen 需被解密的数据长度
	  * @param key   密钥 
	  * @param keyLen 密钥长度
	  */
	 public byte[] decrypt(byte[] inbuf, int inLen, byte[] key, int keyLen);

	 /**
	  * 功能描述：检测加密卡设备
	  * @return RESULT_SUCCESS：检测成功	RESULT_FAIL：检测失败
	  */
	 public int detectDevice();

}
