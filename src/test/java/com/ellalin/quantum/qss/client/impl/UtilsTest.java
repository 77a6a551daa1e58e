/*
 * Pins the exact text of the hex dump helpers and of the error-code names. counting fills bytes
 * from 0x41 upward, so they print as the letters A, B, C and on.
 */
package com.ellalin.quantum.qss.client.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    private static byte[] counting(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (0x41 + i);
        }
        return data;
    }

    @Test
    public void hexBinaryBreaksLineAfter32Bytes() {
        byte[] data = counting(33);
        // The last byte is changed to 0xAB so the byte that starts the second line is easy to tell
        // apart.
        data[32] = (byte) 0xAB;

        // Each line starts with a newline and the prefix, then groups of 8 bytes as 16 hex digits,
        // each group followed by a space; after 32 bytes a new line starts.
        assertEquals("\n> 4142434445464748 494A4B4C4D4E4F50 5152535455565758 595A5B5C5D5E5F60 \n> AB",
                Utils.printlnHexBinary(data, "> "));
    }

    @Test
    public void hexAndAsciiPadsTheLastRow() {
        byte[] data = counting(17);
        // 0x80 is not printable, so the ASCII column shows it as a dot.
        data[16] = (byte) 0x80;
        String line = "-----------------------------------------------------------------------------";

        // Rows are numbered from 00001, and the short last row is padded with spaces so its ASCII
        // column lines up with the full rows.
        assertEquals(String.join("\n",
                "> " + line,
                "> |        0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F    0123456789ABCDEF |",
                "> |00001   41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50   ABCDEFGHIJKLMNOP |",
                "> |00002   80                                                .                |",
                "> " + line),
                Utils.bytes2HexAndASCII(data, "> "));
    }

    @Test
    public void errStringNamesKnownAndUnknownCodes() {
        assertEquals("RESULT_CONNECT_TIME_OUT", ResultMsg.errString(ResultMsg.RESULT_CONNECT_TIME_OUT));
        // The two classes word the unknown case differently, "UNKNOWN_ERROR" and "UNKNOW_ERROR",
        // each followed by the code, and these asserts pin each wording.
        assertEquals("UNKNOWN_ERROR = 7", ResultMsg.errString(7));
        assertEquals("TICKET_ILLEGAL", GetKeyMsg.errString(GetKeyMsg.TICKET_ILLEGAL));
        assertEquals("UNKNOW_ERROR = -3", GetKeyMsg.errString(-3));
    }
}
