package cn.solralio.commujar.utils;

/**
 * Byte helpers for the connection class.
 */
public class Utils {

    /**
     * Reads the bytes as one unsigned big-endian number, e.g. 00 05 gives 5 and 01 00 gives 256.
     */
    public static long hex2Long(byte[] bytes) {
        long value = 0L;
        for (byte b : bytes) {
            // The mask keeps a negative byte from sign-extending; more than eight bytes shift the
            // first ones out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Joins the two arrays, first then second.
     */
    public static byte[] mergerBytes(byte[] first, byte[] second) {
        // Either array being null throws NullPointerException.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
