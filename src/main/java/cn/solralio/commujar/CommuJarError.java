/*
 * Holds the status codes that SocketConnection stores as its last result. Success is zero, and
 * each failure kind has its own negative value: bad arguments, socket creation, permission,
 * cancel, connect timeout, disconnection, send and read failures, certificate problems and name
 * resolution. The fields are static but not final.
 */
package cn.solralio.commujar;

public class CommuJarError {
    public static  int COMMUJAR_SUCC = 0;
    /* socket操作类错误返回码*/
    public static  int COMMUJAR_FAIL = -1; //未知错误
    public static  int COMMUJAR_PARAMETER_INVALID = -2; //入参错误
    public static  int COMMUJAR_GET_SOCKET_FAIL = -3; //获取socket失败
    public static  int COMMUJAR_NO_NETWORK_PERMISSION = -4; //无网络访问权限
    public static  int COMMUJAR_USER_CANCEL = -5; //用户取消连接主机
    public static  int COMMUJAR_CONNECT_TIMEOUT = -6; //连接超时
    public static  int COMMUJAR_SOCKET_DISCONNECTED = -7; //socket未连接
    public static  int COMMUJAR_SEND_FAIL = -8; //发送失败
    public static  int COMMUJAR_READ_FAIL = -9; //读取失败
    public static  int COMMUJAR_READ_TIMEOUT = -10; //读取超时
    public static  int COMMUJAR_READ_EMPTY = -11; //读取为空
    public static  int COMMUJAR_SSLCERT_CHECK_FAIL = -12; //SSL证书校验失败
    public static  int COMMUJAR_SSLCERT_EXPIRED = -13; //SSL证书过期
    public static  int COMMUJAR_SSLCERT_LOAD_FAIL = -14; //SSL证书加载失败
    public static  int COMMUJAR_SSLCERT_GETINSTANCE_FAIL = -15; //getsslinstance失败
    public static  int COMMUJAR_SSLCERT_GETSOCKET_FAIL = -16; //getsslsocket失败
    public static  int COMMUJAR_DNS_ANALYSIS_FAIL = -17; //域名解析失败
}
