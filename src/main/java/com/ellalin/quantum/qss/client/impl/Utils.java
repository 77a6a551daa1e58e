/*
 * Formats byte arrays for logs and resolves the directory that ClientFactory loads DLLs from.
 * printlnHexBinary gives a compact hex dump. bytes2HexAndASCII draws a boxed table of 16-byte rows
 * showing hex and printable characters, with getHeader supplying row numbers and byteToHexString
 * each hex pair.
 */
package com.ellalin.quantum.qss.client.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Utils {
	private static final char[] hexCode = "0123456789ABCDEF".toCharArray();
	public static String printlnHexBinary(byte[] data, String prefix) {
		if(data == null) {
		    return null;
		}
		
		int len = data.length;
		StringBuilder r = new StringBuilder(len*2);
		r.append("\n");
		r.append(prefix);
		// Each byte becomes two digits, a space follows every 8 bytes, and a new prefixed line
		// starts every 32; for 32 bytes, i=7,15,23 add spaces and i=31 adds a space and then
		// "\n"+prefix.
		for(int i = 0; i < len; i++){
			r.append(hexCode[(data[i]>>4)&0xF]);
			r.append(hexCode[ data[i]    &0xF]);
			if(i % 8 == 7) {
				r.append(" ");
				
				if((i+1) % 32 == 0){ 
				    r.append("\n" + prefix);
				}
			}
		}
		return r.toString();
	}
	
	public static String bytes2HexAndASCII(byte[] data, String prefix) {
		if(data == null) {
		    return null;
		}
		
		int len = data.length;
		StringBuilder r = new StringBuilder();
		r.append(prefix + "-----------------------------------------------------------------------------" + "\n");
		r.append(prefix + "|        0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F    0123456789ABCDEF |" + "\n");
		int header = 1;
		
		for (int i = 0; i < len; i+=16) {
			byte[] row =null;
			// When 16 or fewer bytes remain, the else branch copies all of them; 20 bytes give one
			// full row and one row of 4.
			if (i + 16 < len) {
				row = new byte[16];
			} else   {
				row = new byte[len-i ];
			}
			System.arraycopy(data, i, row, 0, row.length);

			StringBuilder asciiChar  = new StringBuilder();
			StringBuilder hexStr  = new StringBuilder();
			
			for (int j = 0; j < row.length; j++) {
				// Bytes 0 to 14 take "XX " and the 16th takes "XX   ", so a full row is 15*3+5 =
				// 50 characters, the width the padding below restores.
				if (j < 15) {
					hexStr.append(byteToHexString(row[j]) + " ");
				} else {
					hexStr.append(byteToHexString(row[j]) + "   ");
				}

				// Bytes are signed, so values 0x80 to 0xFF are negative and print as '.', together
				// with control codes and 0x7F.
				if (row[j]  > 0x1F && row[j] != 0x7F)
				{
					asciiChar.append((char) row[j]);
				}
				else
				{
					asciiChar.append(".");
				}
			}
			int blen = hexStr.length();
			// A 4-byte row has 12 hex characters and gets 38 spaces, which keeps the ASCII column
			// aligned.
			if(blen < 50) {
				for(int j = 0; j < 50-blen; j++) {
					hexStr.append(" ");
				}
			}
			
			
			if (asciiChar.length() < 16) {
				int length = 16 - asciiChar.length();
				for (int n = 0; n < length; n++)
				{
					asciiChar.append(" ");
				}
			}
			r.append(prefix + "|" + getHeader(header) + hexStr.toString() + asciiChar.toString() + " |" + "\n");
			header++;
		}
		
		r.append(prefix + "-----------------------------------------------------------------------------");
		return r.toString();
	}
	
	private static String getHeader(int header) {
		final int totalLen = 5;
		// Row numbers are left-padded to five digits with three spaces after them, e.g. 1 becomes
		// "00001   ".
		String s = header + "";
		StringBuilder headers = new StringBuilder();
		int len = s.length();

		for (int i = 0; i < totalLen - len; i++) {
			headers.append("0");
		}
		headers.append(s + "   ");

		return headers.toString();
	}
	
	public static String byteToHexString(byte b)
	{
	    StringBuilder stringBuilder = new StringBuilder("");
	    // The mask avoids sign extension: -1 becomes 255 and then "FF", while 10 becomes "a",
	    // which is padded to "0A".
	    int v = b & 0xFF;
	    String hv = Integer.toHexString(v);
	    if (hv.length() < 2)
	    {
	        stringBuilder.append(0);
	    }
	    stringBuilder.append(hv);
	    return stringBuilder.toString().toUpperCase();

	}


	public static String getPath() throws UnsupportedEncodingException {
		// URL-decodes the path of the class path root, so an escaped space such as %20 becomes a
		// real space before the path is used to build file paths.
		return URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "UTF-8");
	}
}
