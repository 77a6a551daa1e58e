import com.ellalin.quantum.qss.client.ClientFactory;
import com.ellalin.quantum.qss.client.IQkdsClient;
import com.ellalin.quantum.qss.client.IQss;
import com.ellalin.quantum.qss.client.IQsscClient;
import com.ellalin.quantum.qss.client.impl.GetTicketsMsg;
import com.ellalin.quantum.qss.client.impl.ResultMsg;

import java.nio.charset.StandardCharsets;

/**
 * The whole flow, against a key server on 127.0.0.1:9000 that accepts PIN 1234 and knows device 7
 * by dev7.key: a user gets a ticket and encrypts the message from the command line; device 7
 * exchanges the ticket for the key and decrypts it.
 */
public class Example {
    public static void main(String[] args) {
        byte[] message = args[0].getBytes(StandardCharsets.UTF_8);

        IQsscClient user = ClientFactory.createQsscClient(false);
        user.auth("127.0.0.1", 9000, "1234");
        GetTicketsMsg msg = user.getTickets("127.0.0.1", 16);
        byte[] cipher = user.encrypt(msg.keySessionId, message, message.length);
        user.free();

        IQkdsClient device = ClientFactory.createQkdsClient(false);
        device.setConnTimeout(5);
        device.setRespTimeout(5);
        device.connect("127.0.0.1", 9000);
        device.auth(7, "dev7.key");
        byte[] key = device.getKey(7, msg.ticket);
        device.free();

        IQss qss = ClientFactory.createQss();
        byte[] plain = qss.decrypt(cipher, cipher.length, key, key.length);
        System.out.println("decrypted: " + new String(plain, StandardCharsets.UTF_8));
        System.out.println("detectDevice: " + ResultMsg.errString(qss.detectDevice()));
    }
}
