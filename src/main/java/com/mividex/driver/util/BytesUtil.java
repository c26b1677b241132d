/*
 * Formats bytes as hex text for logs and printed results.
 */
package com.mividex.driver.util;

public class BytesUtil {

    public static String bytesToHexString(byte[] data) {
        return bytesToHexString(data, 0, data.length);
    }

    /**
     * Upper-case hex, two digits a byte, no separators. Example: {0x90, 0x00} gives "9000".
     */
    public static String bytesToHexString(byte[] data, int off, int len) {
        // Sized for exactly two characters per byte.
        StringBuilder sb = new StringBuilder(len * 2);
        // Covers data[off] through data[off + len - 1]; an empty range gives "".
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
}
