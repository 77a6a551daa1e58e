/*
 * Tests the user-side client against one key server started per class with only a PIN and no
 * devices. Each test uses its own client, freed afterwards, and goes through auth, getTickets,
 * then encrypt or decrypt under the returned session id.
 */
package com.ellalin.quantum.qss.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ellalin.quantum.qss.client.impl.GetTicketsMsg;
import com.ellalin.quantum.qss.client.impl.ResultMsg;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QsscClientTest {
    private static final String PIN = "1234";
    private static final String REMOTE = "127.0.0.1";
    private static KeyServer server;

    private final IQsscClient client = ClientFactory.createQsscClient(false);

    @BeforeClass
    public static void startKeyServer() throws Exception {
        server = new KeyServer(PIN);
    }

    @AfterClass
    public static void stopKeyServer() {
        server.close();
    }

    @After
    public void free() {
        client.free();
    }

    @Test
    public void sessionKeyEncryptsAndDecrypts() {
        // The text is 35 bytes, so it spans three 16-byte AES blocks rather than one.
        byte[] data = "a message longer than one AES block".getBytes(StandardCharsets.UTF_8);

        assertEquals(ResultMsg.RESULT_SUCCESS, client.auth("127.0.0.1", server.port, PIN));
        GetTicketsMsg msg = client.getTickets(REMOTE, 16);
        assertNotNull(msg);
        // The ticket has the length that was requested in the getTickets call.
        assertEquals(16, msg.ticket.length);
        byte[] cipher = client.encrypt(msg.keySessionId, data, data.length);
        assertNotNull(cipher);
        assertArrayEquals(data, client.decrypt(msg.keySessionId, cipher, cipher.length));
    }

    @Test
    public void wrongPinIsRefused() {
        assertEquals(ResultMsg.RESULT_FAIL, client.auth("127.0.0.1", server.port, PIN + "0"));
    }

    @Test
    public void noTicketWithoutSignInAndNoKeyUnderAnUnknownId() {
        // No ticket before any auth, and still none after an auth that failed on the wrong PIN.
        assertNull(client.getTickets(REMOTE, 16));
        client.auth("127.0.0.1", server.port, PIN + "0");
        assertNull(client.getTickets(REMOTE, 16));

        assertEquals(ResultMsg.RESULT_SUCCESS, client.auth("127.0.0.1", server.port, PIN));
        GetTicketsMsg msg = client.getTickets(REMOTE, 16);
        byte[] cipher = client.encrypt(msg.keySessionId, new byte[20], 20);
        // One past the issued session id names no session, so decrypt gives null.
        assertNull(client.decrypt(msg.keySessionId + 1, cipher, cipher.length));
    }

    @Test
    public void freedClientCannotSignIn() {
        // The @After method frees this client a second time, so this test also runs free twice on
        // one client.
        client.free();

        assertEquals(ResultMsg.RESULT_FAIL, client.auth("127.0.0.1", server.port, PIN));
        assertEquals(ResultMsg.RESULT_FAIL, client.detectDevice());
    }
}
