/*
 * Result codes of a key fetch, with a lookup that names each one; a code outside the three, such
 * as -5, yields "UNKNOW_ERROR = -5".
 */
package com.ellalin.quantum.qss.client.impl;

public class GetKeyMsg {
	public static final int GETKEY_SUCCESS                   =  0;  //获取密钥成功
	public static final int KEY_NOT_ENOUGH  				   = -1; //密钥个数不足
	public static final int TICKET_ILLEGAL				   = -2; //Ticket非法
	
	public static String errString(int errCode) {
		switch(errCode) {
		case GETKEY_SUCCESS:      return "GETKEY_SUCCESS";
		case KEY_NOT_ENOUGH:      return "KEY_NOT_ENOUGH";
		case TICKET_ILLEGAL:      return "TICKET_ILLEGAL";
		default:             	  return "UNKNOW_ERROR = " + errCode;
		}
	}
	
}
