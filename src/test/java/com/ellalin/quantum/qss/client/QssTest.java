/*
 * Tests the offline cipher calls of IQss with keys built in memory, with no key server involved.
 */
package com.ellalin.quantum.qss.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ellalin.quantum.qss.client.impl.ResultMsg;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class QssTest {
    private static final byte[] MESSAGE =
            "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);

    private final IQss qss = ClientFactory.createQss();

    /**
     * Gives fixed bytes from the seed in steps of 7, so length 4 with seed 1 gives 1, 8, 15, 22,
     * and seeds 1 and 2 differ in every byte.
     */
    private static byte[] key(int length, int seed) {
        byte[] key = new byte[length];
        for (int i = 0; i < length; i++) {
            key[i] = (byte) (seed + i * 7);
        }
        return key;
    }

    @Test
    public void decryptGivesBackWhatEncryptTook() {
        byte[] key = key(32, 1);
        byte[] cipher = qss.encrypt(MESSAGE, MESSAGE.length, key, key.length);

        // ISO-8859-1 maps each byte to one char, so the search looks for the plaintext in the raw
        // cipher bytes.
        assertFalse(new String(cipher, StandardCharsets.ISO_8859_1).contains("quick brown fox"));
        assertArrayEquals(MESSAGE, qss.decrypt(cipher, cipher.length, key, key.length));
    }

    @Test
    public void anotherKeyDoesNotDecrypt() {
        byte[] key = key(16, 1);
        byte[] other = key(16, 2);
        byte[] cipher = qss.encrypt(MESSAGE, MESSAGE.length, key, key.length);

        // Arrays.equals gives false for null as well, so the test passes whether a wrong key gives
        // null or different bytes.
        assertFalse(Arrays.equals(MESSAGE, qss.decrypt(cipher, cipher.length, other, other.length)));
    }

    @Test
    public void keyOfWrongLengthGivesNull() {
        // Lengths 16 and 32 work in the other tests; 15 must make encrypt return null.
        byte[] key = key(15, 1);

        assertNull(qss.encrypt(MESSAGE, MESSAGE.length, key, key.length));
    }

    @Test
    public void detectsTheCryptoDevice() {
        // This passes only where the crypto device is present.
        assertEquals(ResultMsg.RESULT_SUCCESS, qss.detectDevice());
    }
}
