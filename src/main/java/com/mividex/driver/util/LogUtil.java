/*
 * Wraps android.util.Log for the driver and picks apart its serial frames: getSerialCommand pulls
 * the APDU out of one complete frame, and saveSerialCommand logs APDU bytes as hex under the
 * SerialCommand tag.
 */
package com.mividex.driver.util;

import android.util.Log;

/**
 * Driver log over android.util.Log, and the APDU view of the serial frames that go to the key.
 */
public class LogUtil {

    private static final String TAG = "SerialCommand";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Returns the APDU carried by one serial frame FF AA LH LL ~LH ~LL OP DATA CRCH CRCL, or null
     * when the bytes are not a whole frame or its OP carries no APDU. Sent frames carry it with
     * OP_SEND_APDU (00) or OP_SEND_APDU2 (08), received ones with OP_SHORT_RESPOND (84) or
     * OP_RESPOND (85).
     */
    public static byte[] getSerialCommand(boolean send, byte[] data, int off, int len) {
        // Nine bytes is the smallest frame: six header bytes, OP and two CRC bytes.
        if (data == null || len < 9 || (data[off] & 0xFF) != 0xFF || (data[off + 1] & 0xFF) != 0xAA) {
            return null;
        }
        int frameLen = ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
        // The length field counts OP, DATA and CRC, so a 4-byte APDU gives length 7 and a 13-byte
        // frame; any other total means part of a frame or several frames.
        if (frameLen + 6 != len) {
            return null;
        }
        int op = data[off + 6] & 0xFF;
        boolean apdu = send ? (op == 0x00 || op == 0x08) : (op == 0x84 || op == 0x85);
        if (!apdu) {
            return null;
        }
        // Drops OP and the two CRC bytes; the checks above keep this length at 0 or more. The
        // complement bytes and the CRC are not checked here.
        byte[] command = new byte[frameLen - 3];
        System.arraycopy(data, off + 7, command, 0, command.length);
        return command;
    }

    public static void saveSerialCommand(byte[] command, int off, int len) {
        d(TAG, "APDU " + BytesUtil.bytesToHexString(command, off, len));
    }
}
