// Stand-in for the host that an app talks to with commujar; not the real host.
// It reads frames (2-byte big-endian length, then the body), prints each body and answers with a
// frame holding the same body, connection after connection, until it is stopped.
//   java stubs/EchoHost.java PORT                          plain TCP
//   java stubs/EchoHost.java PORT stubs/host.p12 PASSWORD  TLS with that keystore

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EchoHost {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ServerSocket listener;
        if (args.length > 2) {
            char[] password = args[2].toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[1])) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            listener = context.getServerSocketFactory().createServerSocket(port);
        } else {
            listener = new ServerSocket(port);
        }
        System.out.println("EchoHost listening on port " + port + (args.length > 2 ? " (TLS)" : ""));
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                System.out.println("got: " + new String(body, StandardCharsets.UTF_8));
                out.writeShort(body.length);
                out.write(body);
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }
}
