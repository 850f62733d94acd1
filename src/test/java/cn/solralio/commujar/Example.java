package cn.solralio.commujar;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.solralio.commujar.utils.Utils;

/**
 * The README's example: does what an app does, with Robolectric standing in for the Android
 * device. Its name keeps it out of the normal test run:
 * mvn -q test -Dtest=Example -Dport=PORT [-Dhost=HOST] [-Dmessage=TEXT] [-Dcert=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String host = System.getProperty("host", "localhost");
        // Without -Dport, parseInt gets null and throws NumberFormatException.
        int port = Integer.parseInt(System.getProperty("port"));
        byte[] body = System.getProperty("message", "hello").getBytes(StandardCharsets.UTF_8);
        String cert = System.getProperty("cert");

        SocketConnection connection = new SocketConnection();
        // A -Dcert file turns on TLS, trusting that certificate.
        Socket socket = connection.connect2Host(host, port, 5000, cert != null,
                cert == null ? null : new BufferedInputStream(new FileInputStream(cert)), null);
        // Two big-endian length bytes keep only the low 16 bits: 300 gives 01 2C.
        byte[] frame = Utils.mergerBytes(new byte[] {(byte) (body.length >> 8), (byte) body.length}, body);
        byte[] answer = null;
        if (socket != null && connection.sendData(socket, frame)) {
            answer = connection.recvData(socket, 5000);
        }
        if (answer == null) {
            System.out.println("error " + connection.getErrorCode() + ": " + connection.getErrorString());
        } else {
            // Skips the two length bytes the answer starts with, as recvData returns the whole
            // frame.
            System.out.println("answer: " + new String(answer, 2, answer.length - 2, StandardCharsets.UTF_8));
        }
        connection.close(socket);
    }
}
