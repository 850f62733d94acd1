/*
 * Opens plain or TLS TCP connections, sends raw bytes, reads replies as either a two-byte
 * length-prefixed frame or a fixed byte count, and closes the socket and its streams. Each public
 * method records its outcome in errorCode and errorMsg, which getErrorCode and getErrorString read
 * back after a null or false result. These fields and the last streams taken from a socket are
 * shared by every call on one instance, so each call overwrites the state of the one before. The
 * usual order is connect2Host, then sendData and recvData, then close. In TLS mode the only trust
 * anchor is the certificate read from the caller's stream.
 */
package cn.solralio.commujar;

import android.text.TextUtils;
import android.util.Log;

import cn.solralio.commujar.utils.NetworkUtil;
import cn.solralio.commujar.utils.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SocketConnection {
    private String TAG = SocketConnection.class.getSimpleName();
    /**
     * Starts as the generic failure code, so a failure path that sets no code of its own still
     * reports failure rather than success.
     */
    private int errorCode = CommuJarError.COMMUJAR_FAIL;
    private String errorMsg;
    /**
     * With the value 1 the connect loop makes a single attempt.
     */
    private int retryTimes = 1; //连接主机重试次数
    /**
     * Checked after a failed connect; when it is true, the failure is reported as a user cancel
     * before the timeout and retry checks run.
     */
    private boolean isUserCanel;
    /**
     * Keeps the stream last used by sendData so that close can close it later.
     */
    private OutputStream outputStream;
    /**
     * Keeps the stream last used by recvData so that close can close it later.
     */
    private InputStream inputStream;



    //检测网络是否异常,包括ip是否可以解析,client是否有权限访问网络

    public Socket connect2Host(String hostIp, int hostPort, int connectTimeout, boolean isSSLMode, InputStream certIns, String certPwd) {
        // Resolves the host, creates a socket (a TLS socket built by getSSLSocket, or a plain one)
        // and connects it within connectTimeout. On success it tunes the socket options and sets
        // the success code. Every failure returns null with errorCode and errorMsg set.
        Socket mySocket = null;
        long stimer = 0L;
        // A name that does not resolve returns null here, keeping the DNS error code set by
        // parseHostIp.
        String ip = parseHostIp(hostIp);
        if (TextUtils.isEmpty(ip)) {
            return null;
        }


        for (int i = 0; i < retryTimes; i++) {
            try {
                // Preset so that a null socket reports a creation failure. getSSLSocket overwrites
                // this with its own, more specific certificate or socket code before returning
                // null.
                errorCode = CommuJarError.COMMUJAR_GET_SOCKET_FAIL;
                if (isSSLMode) {
                    mySocket = getSSLSocket(connectTimeout, certIns, certPwd);
                } else {
                    mySocket = new Socket();
                }
                if (mySocket == null) {
                    errorMsg = "创建socket失败";
                    Log.e(TAG, errorMsg);
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The permission problem is recognised only from the exception's message text, not
                // from its type.
                if (e.getMessage().contains("EACCES (Permission denied)")) {
                    errorCode = CommuJarError.COMMUJAR_NO_NETWORK_PERMISSION;
                    errorMsg = "没有访问网络的权限";
                    return null;
                }
            }
            // Start time of this attempt, which isTimeout compares against connectTimeout.
            stimer = System.currentTimeMillis();
            try {
                // If creation threw an exception without the permission text, mySocket is still
                // null here. The resulting NullPointerException is caught below like any connect
                // failure. The address keeps the name the caller gave, which TLS checks the
                // certificate against.
                InetAddress address = InetAddress.getByAddress(hostIp, InetAddress.getByName(ip).getAddress());
                mySocket.connect(new InetSocketAddress(address, hostPort), connectTimeout);
                break;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "exception=" + e.getMessage());
                if (e.getMessage().contains("EACCES (Permission denied)")) {
                    errorCode = CommuJarError.COMMUJAR_NO_NETWORK_PERMISSION;
                    errorMsg = "没有访问网络的权限";
                    return null;
                }
                // The checks run in order of priority: permission first, then user cancel, then
                // timeout, then the retry decision.
                if (isUserCanel) {
                    errorCode = CommuJarError.COMMUJAR_USER_CANCEL;
                    errorMsg = "用户取消连接主机";
                    Log.e(TAG, errorMsg);
                    return null;
                }
                // Example: with connectTimeout 5000, a failure after 5003 ms is a timeout, but a
                // refusal after 40 ms falls through to the retry check. A connectTimeout of 0
                // makes every failure count as a timeout, because any elapsed time is at least 0.
                if (isTimeout(stimer, connectTimeout)) {
                    errorCode = CommuJarError.COMMUJAR_CONNECT_TIMEOUT;
                    errorMsg = "服务器连接超时";
                    Log.e(TAG, errorMsg);
                    return null;
                }
                // Bind and refused-connection errors wait one second before the next attempt.
                // Other errors go straight to the next attempt.
                if (e instanceof BindException || e instanceof ConnectException) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        // An interrupt ends the attempts and stays set for the caller.
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    continue;
                }

            }
        }

        // The certificate stream is closed once the attempts end, whatever their outcome.
        if (isSSLMode && certIns != null) {
            try {
                certIns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // After every attempt fails, mySocket holds the last unconnected socket, or null if none
        // was created; both are reported as a failed connection.
        if (mySocket == null || !mySocket.isConnected()) {
            errorCode = CommuJarError.COMMUJAR_FAIL;
            errorMsg = "主机连接失败";
            Log.e(TAG, errorMsg);
            return null;
        } else {
            try {
                // Turns off Nagle batching, lingers up to 1 second on close, uses 4 KiB buffers
                // and enables keepalive. A failure here is only logged, and the connected socket
                // is still returned.
                mySocket.setTcpNoDelay(true);
                mySocket.setSoLinger(true, 1);
                mySocket.setSendBufferSize(4 * 1024);
                mySocket.setReceiveBufferSize(4 * 1024);
                mySocket.setKeepAlive(true);
                Log.i(TAG, "connect2Host，socket=" + mySocket.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            errorCode = CommuJarError.COMMUJAR_SUCC;
            return mySocket;
        }

    }


    /**
     * Writes all of data to the socket in one call and flushes it. Checks run in this order: null
     * socket, empty data, then a socket that was never connected. isConnected stays true after the
     * peer goes away, so a dropped link surfaces as an exception from write.
     */
    public boolean sendData(Socket connection, byte[] data) {

        if (connection == null) {
            errorCode = CommuJarError.COMMUJAR_PARAMETER_INVALID;
            errorMsg = "错误:入参socket为空";
            Log.e(TAG, errorMsg);
            return false;
        }
        if (data == null || data.length <= 0) {
            errorCode = CommuJarError.COMMUJAR_PARAMETER_INVALID;
            errorMsg = "错误:入参data为空";
            Log.e(TAG, errorMsg);
            return false;
        }
        if (!connection.isConnected()) {
            errorCode = CommuJarError.COMMUJAR_SOCKET_DISCONNECTED;
            errorMsg = "发送数据,与主机的连接已断开";
            Log.e(TAG, errorMsg);
            return false;
        }
        Log.i(TAG, "sendData，socket=" + connection.toString());
        try {
            // Stored in the field so that close can close it later.
            outputStream = connection.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
            errorCode = CommuJarError.COMMUJAR_SUCC;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are classified by message text, and the order matters:
            // "ExtCertPathValidatorException" contains "CertPathValidatorException", so the Ext
            // check must run before the broader one, or expiry would be reported as a check
            // failure.
            if (e.getMessage().contains("CertificateException")) {
                errorCode = CommuJarError.COMMUJAR_SSLCERT_CHECK_FAIL;
                errorMsg = "SSL证书校验失败";
                Log.e(TAG, errorMsg);
                return false;
            } else if (e.getMessage().contains("ExtCertPathValidatorException")) {
                errorCode = CommuJarError.COMMUJAR_SSLCERT_EXPIRED;
                errorMsg = "SSL证书失效";
                Log.e(TAG, errorMsg);
                return false;
            } else if (e.getMessage().contains("CertPathValidatorException")) {
                errorCode = CommuJarError.COMMUJAR_SSLCERT_CHECK_FAIL;
                errorMsg = "SSL证书校验失败";
                Log.e(TAG, errorMsg);
                return false;
            } else {
                errorCode = CommuJarError.COMMUJAR_SEND_FAIL;
                errorMsg = "数据发送失败：" + e.getMessage();
                Log.e(TAG, errorMsg);
                return false;
            }
        }

    }

    /**
     * 通过流的方式接收server的数据，前两个字节为数据长度
     */
    public byte[] recvData(Socket connection, int connectTimeout) {
        // Reads one frame. Example: if the prefix decodes to 3, three more bytes are read as the
        // body, and the prefix and body are merged into the result. A null result leaves the
        // reason in errorCode.
        byte[] byteLen = null;
        byte[] buff = null;
        int rlength = 0;
        if (connection == null) {
            errorCode = CommuJarError.COMMUJAR_PARAMETER_INVALID;
            errorMsg = "错误:入参socket为空";
            Log.e(TAG, errorMsg);
            return null;
        }
        if (!connection.isConnected()) {
            errorCode = CommuJarError.COMMUJAR_SOCKET_DISCONNECTED;
            errorMsg = "接收数据,与主机的连接已断开";
            Log.e(TAG, errorMsg);
            return null;
        }
        Log.i(TAG, "recvData，socket=" + connection.toString());
        // Preset so that an end of stream, a zero length or any path that sets no buff reports
        // empty data.
        errorCode = CommuJarError.COMMUJAR_READ_EMPTY;
        errorMsg = "接收数据为空";
        int length = 0;
        try {
            // The timeout applies to each blocking read below, so the whole frame may take longer
            // than connectTimeout in total.
            connection.setSoTimeout(connectTimeout);
            inputStream = connection.getInputStream();
            //读取数据的长度信息,这里自定义是两个字节
            byteLen = new byte[2];
            // Once the first byte came, the rest of the prefix and the whole body are read in
            // full; buff is set only when all of the body arrived.
            rlength = inputStream.read(byteLen, 0, 2);
            // A result of -1 (end of stream) skips parsing, and the method returns null with the
            // empty-data code.
            if (rlength > 0) {
                DataInputStream dataInput = new DataInputStream(inputStream);
                // If only one prefix byte arrived, this reads the second. With rlength 2 it reads
                // nothing.
                dataInput.readFully(byteLen, rlength, 2 - rlength);
                // A length of zero leaves buff null, so the frame is reported as empty.
                length = (int) Utils.hex2Long(byteLen);
                if (length > 0) {
                    byte[] body = new byte[length];
                    dataInput.readFully(body);
                    buff = body;
                }
            }
        } catch (SocketTimeoutException sto) {
            sto.printStackTrace();
            errorCode = CommuJarError.COMMUJAR_READ_TIMEOUT;
            errorMsg = "数据接收超时";
            Log.e(TAG, errorMsg);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = CommuJarError.COMMUJAR_READ_FAIL;
            errorMsg = "数据接收失败";
            Log.e(TAG, errorMsg);
        }
        if (byteLen == null || buff == null) {
            Log.e(TAG, errorMsg);
            return null;
        } else {
            byte[] result = Utils.mergerBytes(byteLen, buff); //合并前两个字节长度
            errorCode = CommuJarError.COMMUJAR_SUCC;
            return result;
        }

    }

    /**
     * 通过流的方式接收server的数据，读取指定长度
     */
    public byte[] recvData(Socket connection, int readLength, int connectTimeout) {
        // Reads exactly readLength bytes; once the first bytes came, the rest is read in full, and
        // a stream that ends or times out before that gives null with the error code.
        int rlength = 0;
        // Checked before anything else: zero or negative arguments are rejected, and a read
        // timeout of 0, which would mean waiting forever, is not allowed.
        byte[] buff = null;
        if (readLength <= 0 || connectTimeout <= 0) {
            errorCode = CommuJarError.COMMUJAR_PARAMETER_INVALID;
            errorMsg = "错误:入参数据非法";
            Log.e(TAG, errorMsg);
            return null;
        }
        if (connection == null) {
            errorCode = CommuJarError.COMMUJAR_PARAMETER_INVALID;
            errorMsg = "错误:入参socket为空";
            Log.e(TAG, errorMsg);
            return null;
        }
        if (!connection.isConnected()) {
            errorCode = CommuJarError.COMMUJAR_SOCKET_DISCONNECTED;
            errorMsg = "接收数据,与主机的连接已断开";
            Log.e(TAG, errorMsg);
            return null;
        }
        Log.i(TAG, "recvData，socket=" + connection.toString());
        errorCode = CommuJarError.COMMUJAR_READ_EMPTY;
        errorMsg = "接收数据为空";
        try {
            connection.setSoTimeout(connectTimeout);
            inputStream = connection.getInputStream();
            buff = new byte[readLength];
            // Example: with readLength 10 and 4 bytes arriving first, readFully fills the other 6
            // bytes starting at offset 4.
            rlength = inputStream.read(buff, 0, readLength);
            if (rlength > 0) {
                new DataInputStream(inputStream).readFully(buff, rlength, readLength - rlength);
            }
        } catch (SocketTimeoutException sto) {
            sto.printStackTrace();
            errorCode = CommuJarError.COMMUJAR_READ_TIMEOUT;
            // Reset so that a partly filled buff is not returned after a timeout or a stream that
            // ends early.
            rlength = 0;
            errorMsg = "数据接收超时";
            Log.e(TAG, errorMsg);
        } catch (IOException e) {
            e.printStackTrace();
            rlength = 0;
            errorCode = CommuJarError.COMMUJAR_READ_FAIL;
            errorMsg = "数据接收失败";
            Log.e(TAG, errorMsg);
        }
        if (rlength > 0) {
            errorCode = CommuJarError.COMMUJAR_SUCC;
            return buff;
        } else {
            Log.e(TAG, errorMsg);
            return null;
        }
    }



    /**
     * 关闭socket
     */
    public void close(Socket socket) {

        // Closes the streams from the last send and receive, then the socket. Each step is tried
        // even if the one before it fails. The stream fields are set to null, so a second call
        // skips them.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }



    /**
     * 获取错误码，当方法返回错误时使用
     */
    public int getErrorCode() {
        // Holds the code from the most recent call, which may be the success code COMMUJAR_SUCC.
        return this.errorCode;
    }

    /**
     * 获取错误信息，当方法返回错误时使用
     */
    public String getErrorString() {
        // Success does not clear this field, so after a successful call it may still hold the
        // message of an earlier failure.
        return this.errorMsg;
    }

    /**
     * The SSL socket is returned unconnected; connect2Host connects it. The read timeout is set
     * here before connecting, and the handshake checks that the certificate names the host.
     */
    private Socket getSSLSocket(int connectTimeout, InputStream trustCert, String trustCertPwd) {

        // The context has no client key, and an empty password is passed on as null.
        Log.i(TAG, "getSSLSocket executed()");
        //ssl相关处理
        SSLContext sslContext = getSSLContext(null, null, trustCert,
                TextUtils.isEmpty(trustCertPwd) ? null : trustCertPwd.toCharArray());
        if (sslContext == null) {
            errorCode = CommuJarError.COMMUJAR_SSLCERT_LOAD_FAIL;
            errorMsg = "公钥证书加载失败";
            Log.e(TAG, errorMsg);
            return null;
        }

        SocketFactory socketFactory = sslContext.getSocketFactory();
        // A null factory gives a distinct code from a null context, so callers can tell a
        // certificate that failed to load from a missing SSL instance.
        if (socketFactory == null) {
            errorCode = CommuJarError.COMMUJAR_SSLCERT_GETINSTANCE_FAIL;
            errorMsg = "获取SSL实例失败";
            Log.e(TAG, errorMsg);
            return null;
        }
        SSLSocket sslSocket = null;
        try {
            sslSocket = (SSLSocket) socketFactory.createSocket();
            sslSocket.setSoTimeout(connectTimeout);
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = CommuJarError.COMMUJAR_SSLCERT_GETSOCKET_FAIL;
            errorMsg = "服务器连接失败,SSLSOCKET创建失败";
            Log.e(TAG, errorMsg);

        }
        return sslSocket;
    }

    /**
     * Builds a TLS context that trusts the certificate in trustFile and presents a client key only
     * when clientKey is given. Any checked failure returns null, which getSSLSocket reports as a
     * certificate load failure. Both input streams are closed in every case.
     */
    private SSLContext getSSLContext(InputStream clientKey, char[] clientKeyPassword, InputStream trustFile, char[] trustFilePwd) {
        SSLContext ssc = null;
        KeyStore kks = null;
        KeyStore tks = null;

        try {
            ssc = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");

            KeyManagerFactory keyManager = null;

            // Uses the BKS keystore format. The key store is loaded only when a client key is
            // supplied.
            kks = KeyStore.getInstance("BKS");
            tks = KeyStore.getInstance("BKS");

            //客户端密钥证书校验
            if (clientKey != null) {
                keyManager = KeyManagerFactory.getInstance("X509");
                kks.load(clientKey, clientKeyPassword);
                keyManager.init(kks, clientKeyPassword);
            }

            // Replaces the empty store created above. If this returns null,
            // TrustManagerFactory.init(null) falls back to the platform's default trust anchors.
            tks = getServerKeyStore(trustFile, trustFilePwd);
            tmf.init(tks);

            TrustManager[] tms = tmf.getTrustManagers();
            KeyManager[] kms = keyManager == null ? null : keyManager.getKeyManagers();

            // A null key manager array means no client certificate is offered. A null random
            // source selects the default one.
            ssc.init(kms, tms, null);
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            ssc = null;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            ssc = null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ssc = null;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            ssc = null;
        } catch (CertificateException e) {
            e.printStackTrace();
            ssc = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ssc = null;
        } catch (IOException e) {
            e.printStackTrace();
            ssc = null;
        } finally {
            try {
                if (clientKey != null) {
                    clientKey.close();
                    clientKey = null;
                }
                if (trustFile != null) {
                    trustFile.close();
                    trustFile = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ssc;
    }

    /**
     * Builds an in-memory store whose single entry is the certificate parsed from trustFile. If
     * parsing or the store fails, the error is only logged and the store is returned as far as it
     * got, possibly with no entry.
     */
    private KeyStore getServerKeyStore(InputStream trustFile, char[] trustKeyPwd) {

        KeyStore keyStore = null;
        // This fixed alias only has to be unique within this store, because the store holds just
        // this one entry.
        String name = "FinanceCA";
        X509Certificate cert = null;
        try {
            keyStore = KeyStore.getInstance("BKS");
            // Loading with null creates an empty store, which must happen before entries can be
            // added.
            keyStore.load(null, null);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            // mark/reset act on the raw stream while parsing reads through a buffered wrapper. The
            // mark limit of 10000 bytes bounds how far a reset can reach back; a stream without
            // mark/reset is read as it is.
            trustFile.mark(10000);
            InputStream bufferedIns = new BufferedInputStream(trustFile);
            // Parses certificates while bytes remain, so when the file holds several, only the
            // last one is kept in the store.
            while (bufferedIns.available() > 0) {
                cert = (X509Certificate) certFactory.generateCertificate(bufferedIns);
            }
            if (trustFile.markSupported()) {
                trustFile.reset();
            }

            // A trusted certificate entry takes no password protection, so a supplied password
            // is not applied to it.
            keyStore.setEntry(name,
                    new KeyStore.TrustedCertificateEntry(cert), null);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return keyStore;
    }

    /**
     * Returns hostIp unchanged when NetworkUtil accepts it as an IP. Otherwise it returns the
     * first address the resolver gives for the name. A lookup that fails returns null with the DNS
     * error set.
     */
    private String parseHostIp(String hostIp) {
        String ip = null;
        if (!NetworkUtil.isValidIp(hostIp)) {//is dns
            try {
                ip = InetAddress.getByName(hostIp).getHostAddress();
                Log.i(TAG, "dns=" + hostIp + ", dns2ip=" + ip);
                if (TextUtils.isEmpty(ip)) {
                    errorCode = CommuJarError.COMMUJAR_DNS_ANALYSIS_FAIL;
                    errorMsg = "域名解析失败";
                    Log.e(TAG, errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ip = null;
                errorCode = CommuJarError.COMMUJAR_DNS_ANALYSIS_FAIL;
                errorMsg = "域名解析失败";
                Log.e(TAG, errorMsg);
            }
        } else {//is ip
            ip = hostIp;
        }
        return ip;
    }

    /**
     * Example: with connectTimeout 5000, an elapsed time of 4999 ms gives false and 5000 ms gives
     * true.
     */
    private boolean isTimeout(long stimer, int connectTimeout) {
        long timer = System.currentTimeMillis() - stimer; //连接已使用的时间
        // A connect that times out returns once connectTimeout has passed, so an elapsed time equal
        // to it counts as a timeout.
        if (timer >= connectTimeout) {
            return true;
        }
        return false;
    }
}
