package cn.solralio.commujar.utils;

/**
 * Network helpers for the connection class.
 */
public class NetworkUtil {

    /**
     * True for a dotted IPv4 address (four numbers 0-255), false for anything else, such as null
     * or a host name.
     */
    public static boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        return ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
