/*
 * Pairs the ticket bytes with the key session ID, so getTickets can return both at once.
 */
package com.ellalin.quantum.qss.client.impl;

public class GetTicketsMsg {
	public byte[] ticket;     //Ticket
	public  long keySessionId;  //密钥标识
	
	public GetTicketsMsg(byte[] ticket, long keySessionId){
		 this.ticket       = ticket;
		 this.keySessionId = keySessionId;
	 }
	
	public GetTicketsMsg() {}
}
