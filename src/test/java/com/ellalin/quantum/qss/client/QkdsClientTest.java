/*
 * Tests the device-side client against one key server started per class, with device 7 registered
 * under a preset key file in a temporary folder. Each test gets a fresh client, freed after it,
 * and signIn runs the fixed sequence of timeouts, connect and auth. The cases cover a user's
 * ticket turning into a working key, a mismatched key file, an unissued ticket, a port with no
 * listener, a zero timeout and a server that never answers.
 */
package com.ellalin.quantum.qss.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ellalin.quantum.qss.client.impl.GetTicketsMsg;
import com.ellalin.quantum.qss.client.impl.ResultMsg;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QkdsClientTest {
    private static final String LOOPBACK = "127.0.0.1";
    private static final String PIN = "1234";
    private static final int DEV_ID = 7;

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static File presetKey;
    private static KeyServer server;

    /**
     * JUnit creates a new instance for each test, so every test starts with its own unconnected
     * client.
     */
    private final IQkdsClient device = ClientFactory.createQkdsClient(false);

    @BeforeClass
    public static void startKeyServer() throws Exception {
        presetKey = keyFile("preset key of device 7");
        // The device entry has the form "7=<path of the key file>", built from DEV_ID and the
        // file's path.
        server = new KeyServer(PIN, DEV_ID + "=" + presetKey);
    }

    @AfterClass
    public static void stopKeyServer() {
        server.close();
    }

    @After
    public void free() {
        device.free();
    }

    private static File keyFile(String key) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), key.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The setup steps are asserted here so that a failure points at them; only the auth result
     * goes back for the test to compare.
     */
    private int signIn(File keyFile) {
        assertEquals(ResultMsg.RESULT_SUCCESS, device.setConnTimeout(5));
        assertEquals(ResultMsg.RESULT_SUCCESS, device.setRespTimeout(5));
        assertEquals(ResultMsg.RESULT_SUCCESS, device.connect(LOOPBACK, server.port));
        return device.auth(DEV_ID, keyFile.getPath());
    }

    @Test
    public void deviceGetsTheSessionKeyForAUsersTicket() {
        byte[] data = "sent from the user to device 7".getBytes(StandardCharsets.UTF_8);
        IQsscClient user = ClientFactory.createQsscClient(false);
        assertEquals(ResultMsg.RESULT_SUCCESS, user.auth(LOOPBACK, server.port, PIN));
        GetTicketsMsg msg = user.getTickets(LOOPBACK, 32);
        byte[] cipher = user.encrypt(msg.keySessionId, data, data.length);
        user.free();

        assertEquals(ResultMsg.RESULT_SUCCESS, signIn(presetKey));
        // The device's key for the user's ticket must decrypt the user's session cipher, which
        // shows both sides ended up with the same key.
        byte[] key = device.getKey(DEV_ID, msg.ticket);
        assertArrayEquals(data, ClientFactory.createQss().decrypt(cipher, cipher.length, key, key.length));
    }

    @Test
    public void presetKeyThatDoesNotMatchIsRefused() throws IOException {
        // The file has different content from the registered one, so auth must fail even though
        // the device id is known.
        assertEquals(ResultMsg.RESULT_FAIL, signIn(keyFile("another key")));
    }

    @Test
    public void ticketNeverIssuedGivesNoKey() {
        assertEquals(ResultMsg.RESULT_SUCCESS, signIn(presetKey));

        // Sixteen zero bytes were never issued as a ticket, so no key comes back.
        assertNull(device.getKey(DEV_ID, new byte[16]));
    }

    @Test
    public void connectFailsWhereNothingListens() throws IOException {
        int port;
        // Binding to port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
            port = closed.getLocalPort();
        }

        assertEquals(ResultMsg.RESULT_FAIL, device.connect(LOOPBACK, port));
    }

    @Test
    public void timeoutBelowOneSecondIsRefused() {
        assertEquals(ResultMsg.RESULT_FAIL, device.setConnTimeout(0));
    }

    /**
     * The 5000 ms limit makes a hang fail the test rather than block the run; the response timeout
     * is 1 s.
     */
    @Test(timeout = 5000)
    public void answerThatNeverComesFailsAfterTheResponseTimeout() throws IOException {
        // The listening socket completes the TCP handshake from its backlog but never accepts or
        // replies, so connect succeeds and auth has to wait out the response timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
            assertEquals(ResultMsg.RESULT_SUCCESS, device.setRespTimeout(1));
            assertEquals(ResultMsg.RESULT_SUCCESS, device.connect(LOOPBACK, silent.getLocalPort()));

            assertEquals(ResultMsg.RESULT_FAIL, device.auth(DEV_ID, presetKey.getPath()));
        }
    }
}
