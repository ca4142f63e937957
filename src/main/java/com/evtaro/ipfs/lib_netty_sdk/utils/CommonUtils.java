/*
 * Static helpers that turn four bytes into an int (big-endian) and turn shorts into two bytes
 * (big- or little-endian) and ints into four bytes (little-endian).
 */
package com.evtaro.ipfs.lib_netty_sdk.utils;

public class CommonUtils {

    // 4字节大端转int
    public static int byteArrayToIntBigEndian(byte[] bs) {
        // Masking each byte with 0xff stops sign extension; e.g. {0, 0, 1, 0x80} gives 256 + 128 =
        // 384.
        return ((bs[0] & 0xff) << 24) | ((bs[1] & 0xff) << 16) | ((bs[2] & 0xff) << 8) | (bs[3] & 0xff);
    }

    // short转2字节，大端
    public static byte[] shortToByteArray(short s) {
        return new byte[] { (byte) (s >> 8), (byte) s };
    }

    // short转2字节，小端
    public static byte[] shortToByteArraySmallEndian(short s) {
        return new byte[] { (byte) s, (byte) (s >> 8) };
    }

    // int转4字节，小端
    public static byte[] intToByteArraySmallEndian(int i) {
        return new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24) };
    }
}
