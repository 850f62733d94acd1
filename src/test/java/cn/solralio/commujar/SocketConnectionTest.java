package cn.solralio.commujar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls SocketConnection as an app does, against peers that each test starts on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {
    private static final int TIMEOUT = 3000;

    private interface Peer {
        void serve(Socket socket) throws Exception;
    }

    private final SocketConnection connection = new SocketConnection();
    private final List<AutoCloseable> opened = new ArrayList<>();

    @After
    public void closeAll() throws Exception {
        // Runs even after a failed test; closing a listener makes accept throw, which ends its
        // loop once the current peer returns.
        for (AutoCloseable closeable : opened) {
            closeable.close();
        }
    }

    /** Serves each connection that the listener accepts with peer, one after another; returns the port. */
    private int start(ServerSocket listener, Peer peer) {
        opened.add(listener);
        // One thread serves connections one at a time, so a second client waits until the peer
        // returns for the first.
        Thread thread = new Thread(() -> {
            while (!listener.isClosed()) {
                try (Socket socket = listener.accept()) {
                    peer.serve(socket);
                } catch (Exception ignored) {
                    // the listener was closed, or the client went away
                }
            }
        });
        // Daemon, so a thread blocked in accept or a peer cannot keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    private int start(Peer peer) throws Exception {
        return start(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), peer);
    }

    /**
     * Echoes frame after frame; when the client closes, readUnsignedShort throws EOFException,
     * which ends serve so the next client is accepted.
     */
    private static final Peer ECHO = socket -> {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            socket.getOutputStream().write(frame(new String(body, StandardCharsets.UTF_8)));
        }
    };

    /**
     * Two-byte big-endian length, then the UTF-8 body: "hello" gives 00 05 and its five bytes.
     */
    private static byte[] frame(String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[bytes.length + 2];
        frame[0] = (byte) (bytes.length >> 8);
        frame[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, frame, 2, bytes.length);
        return frame;
    }

    private static InputStream certificate(String path) throws Exception {
        return new BufferedInputStream(new FileInputStream(path));
    }

    private void assertRoundTrip(Socket socket, String body) {
        // The error string is the failure message, so a null socket shows why connecting failed.
        assertNotNull(connection.getErrorString(), socket);
        assertTrue(connection.sendData(socket, frame(body)));
        // Without a length, recvData returns the whole frame, the two length bytes included.
        assertArrayEquals(frame(body), connection.recvData(socket, TIMEOUT));
        assertEquals(CommuJarError.COMMUJAR_SUCC, connection.getErrorCode());
        connection.close(socket);
        assertTrue(socket.isClosed());
    }

    @Test
    public void plainRoundTripByHostNameAndByIp() throws Exception {
        int port = start(ECHO);
        assertRoundTrip(connection.connect2Host("localhost", port, TIMEOUT, false, null, null), "hello");
        assertRoundTrip(connection.connect2Host("127.0.0.1", port, TIMEOUT, false, null, null), "again");
    }

    @Test
    public void tlsTrustsOnlyTheGivenCertificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/host.p12")) {
            keyStore.load(in, "commujar".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "commujar".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        // on every address, so that 127.0.0.2 reaches it as well
        int port = start(context.getServerSocketFactory().createServerSocket(0), ECHO);

        assertRoundTrip(connection.connect2Host("localhost", port, TIMEOUT, true, certificate("stubs/host.cer"), null), "secret");
        // a plain file stream, which has no mark/reset, and a password given with the certificate
        assertRoundTrip(connection.connect2Host("127.0.0.1", port, TIMEOUT, true, new FileInputStream("stubs/host.cer"), null), "file");
        assertRoundTrip(connection.connect2Host("localhost", port, TIMEOUT, true, certificate("stubs/host.cer"), "commujar"), "password");

        // the trusted certificate names localhost and 127.0.0.1, not 127.0.0.2
        Socket otherHost = connection.connect2Host("127.0.0.2", port, TIMEOUT, true, certificate("stubs/host.cer"), null);
        opened.add(otherHost);
        // connect2Host still returns a socket here; the rejected handshake shows first when
        // sending.
        assertFalse(connection.sendData(otherHost, frame("secret")));

        Socket untrusted = connection.connect2Host("localhost", port, TIMEOUT, true, certificate("src/test/resources/other.cer"), null);
        opened.add(untrusted);
        assertFalse(connection.sendData(untrusted, frame("secret")));
        assertEquals(CommuJarError.COMMUJAR_SSLCERT_CHECK_FAIL, connection.getErrorCode());
    }

    @Test
    public void recvDataWithLengthReturnsTheBytesSent() throws Exception {
        int port = start(socket -> {
            socket.getOutputStream().write("hel".getBytes(StandardCharsets.UTF_8));
            // The pause splits the bytes over separate reads, so recvData must keep reading until
            // it has all 5.
            Thread.sleep(200);
            socket.getOutputStream().write("lo".getBytes(StandardCharsets.UTF_8));
            // Holds the connection open, so end of stream cannot be what ends the read.
            socket.getInputStream().read();
        });
        Socket socket = connection.connect2Host("localhost", port, TIMEOUT, false, null, null);
        opened.add(socket);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), connection.recvData(socket, 5, TIMEOUT));
        assertEquals(CommuJarError.COMMUJAR_SUCC, connection.getErrorCode());
    }

    @Test
    public void connectFailuresReportTheirCodes() throws Exception {
        // The .invalid top-level domain never resolves.
        assertNull(connection.connect2Host("no-such-host.invalid", 80, TIMEOUT, false, null, null));
        assertEquals(CommuJarError.COMMUJAR_DNS_ANALYSIS_FAIL, connection.getErrorCode());

        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertNull(connection.connect2Host("127.0.0.1", closed.getLocalPort(), TIMEOUT, false, null, null));
        assertEquals(CommuJarError.COMMUJAR_FAIL, connection.getErrorCode());
        // TLS without a certificate stream: no socket is created at all
        assertNull(connection.connect2Host("127.0.0.1", closed.getLocalPort(), TIMEOUT, true, null, null));
        assertEquals(CommuJarError.COMMUJAR_FAIL, connection.getErrorCode());

        // A listener that never accepts: once its backlog is full, a further connect hangs.
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        opened.add(full);
        // Fillers are added until one connect times out, showing the queue full; ten is the cap.
        for (int i = 0; i < 10; i++) {
            Socket filler = new Socket();
            opened.add(filler);
            try {
                filler.connect(full.getLocalSocketAddress(), 300);
            } catch (SocketTimeoutException e) {
                break;
            }
        }
        assertNull(connection.connect2Host("127.0.0.1", full.getLocalPort(), 500, false, null, null));
        assertEquals(CommuJarError.COMMUJAR_CONNECT_TIMEOUT, connection.getErrorCode());
    }

    @Test
    public void invalidParametersAreRejected() {
        Socket unconnected = new Socket();
        assertFalse(connection.sendData(null, frame("x")));
        assertEquals(CommuJarError.COMMUJAR_PARAMETER_INVALID, connection.getErrorCode());
        assertFalse(connection.sendData(unconnected, new byte[0]));
        assertEquals(CommuJarError.COMMUJAR_PARAMETER_INVALID, connection.getErrorCode());
        // PARAMETER_INVALID rather than a read or write error means these calls are rejected
        // before the unconnected socket is used.
        assertNull(connection.recvData(unconnected, 0, TIMEOUT));
        assertEquals(CommuJarError.COMMUJAR_PARAMETER_INVALID, connection.getErrorCode());
    }

    @Test
    public void recvDataReportsTimeoutAndEmptyStream() throws Exception {
        // This peer sends nothing and blocks in read, so the 300 ms receive times out.
        int silent = start(socket -> socket.getInputStream().read());
        Socket socket = connection.connect2Host("localhost", silent, TIMEOUT, false, null, null);
        opened.add(socket);
        assertNull(connection.recvData(socket, 300));
        assertEquals(CommuJarError.COMMUJAR_READ_TIMEOUT, connection.getErrorCode());

        // This peer returns at once, closing the socket, so the client sees end of stream first.
        int closing = start(accepted -> { });
        socket = connection.connect2Host("localhost", closing, TIMEOUT, false, null, null);
        opened.add(socket);
        assertNull(connection.recvData(socket, TIMEOUT));
        assertEquals(CommuJarError.COMMUJAR_READ_EMPTY, connection.getErrorCode());
    }

    @Test
    public void recvDataWaitsForTheWholeFrame() throws Exception {
        int port = start(socket -> {
            OutputStream out = socket.getOutputStream();
            byte[] frame = frame("abcdefgh");
            // The length bytes arrive split, so recvData must read on until it has both and then
            // the whole body.
            out.write(frame, 0, 1);
            Thread.sleep(200);
            out.write(frame, 1, 4);
            Thread.sleep(200);
            out.write(frame, 5, frame.length - 5);
            socket.getInputStream().read();
        });
        Socket socket = connection.connect2Host("localhost", port, TIMEOUT, false, null, null);
        opened.add(socket);
        assertArrayEquals(frame("abcdefgh"), connection.recvData(socket, TIMEOUT));

        // The header promises 9 bytes but only 2 come before the peer closes: a read failure, not
        // an empty stream.
        int cut = start(accepted -> accepted.getOutputStream().write(new byte[] {0, 9, 'x', 'y'}));
        socket = connection.connect2Host("localhost", cut, TIMEOUT, false, null, null);
        opened.add(socket);
        assertNull(connection.recvData(socket, TIMEOUT));
        assertEquals(CommuJarError.COMMUJAR_READ_FAIL, connection.getErrorCode());
    }
}
