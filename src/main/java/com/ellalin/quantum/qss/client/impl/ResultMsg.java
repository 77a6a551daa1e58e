/*
 * Status codes shared by the native calls and checked by QkdsClient, Qss and QsscClient. errString
 * turns a code into its constant name for logs; for example, -2 gives "RESULT_CONNECT_TIME_OUT".
 */
package com.ellalin.quantum.qss.client.impl;

public class ResultMsg {
	public static final int RESULT_SUCCESS                   =  0;  //成功
	public static final int RESULT_FAIL             		   = -1; //失败
	public static final int RESULT_CONNECT_TIME_OUT	       = -2; //超时
	public static String errString(int errCode) {
		switch(errCode) {
		case RESULT_SUCCESS:      return "RESULT_SUCCESS";
		case RESULT_FAIL:           return "RESULT_FAIL";
		case RESULT_CONNECT_TIME_OUT: return "RESULT_CONNECT_TIME_OUT";
		default:             	  return "UNKNOWN_ERROR = " + errCode;
		}
	}
}
