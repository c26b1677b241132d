/*
 * Routes the native core's APDUs to the device most recently passed to setDevice, which
 * EsDevice.connect does; only BLE devices, communicator type 16, are served, through
 * BleApduChannel. transmit and doHandshake build on sendApdu and fold the key's status word into
 * one return code.
 */
package com.mividex.transmit;

import com.mividex.driver.ble.BleApduChannel;
import com.mividex.transmit.util.LogUtil;

/**
 * The way out for every APDU of the native core: it goes to the current device's communicator,
 * never through the device's own synchronized sendApdu, which connect() holds while it waits.
 */
public class EsTransmitterJni {

    private static final String TAG = EsTransmitterJni.class.getSimpleName();

    /**
     * Volatile so a sendApdu on any thread sees the latest setDevice.
     */
    private static volatile EsDevice sDevice = null;

    static void setDevice(EsDevice device) {
        sDevice = device;
    }

    /**
     * Called by the native core.
     *
     * @return 0 on success, else the transport's error code
     */
    public static int sendApdu(byte[] sendApdu, int sendLength, byte[] receivedResponse, int[] receivedLength) {
        EsDevice device = sDevice;
        // No device, or a device of another communicator type, gets the code below.
        if (device != null && device.getCommunicatorType() == 16) {
            return BleApduChannel.sendApdu(sendApdu, sendLength, receivedResponse, receivedLength);
        }
        return 0xE0601701;
    }

    /**
     * Resets the key's APDU handling with an empty APDU.
     *
     * @return 0 when the key answers 90 00, else the error code
     */
    public static int doHandshake() {
        return transmit(new byte[0]);
    }

    /**
     * Sends an APDU whose answer carries only the status word.
     *
     * @return 0 on 90 00, 0xE0610000 | SW on another status word, or the transport's error code
     */
    static int transmit(byte[] apdu) {
        // 256 bytes is room for answers that carry only the status word; a longer answer makes
        // BleApduChannel return its too-small code.
        byte[] response = new byte[256];
        int[] responseLength = {response.length};
        int ret = sendApdu(apdu, apdu.length, response, responseLength);
        if (ret == 0) {
            int n = responseLength[0];
            // The status word is the last two answer bytes; fewer than two give 0, which maps to
            // 0xE0610000.
            int sw = n < 2 ? 0 : ((response[n - 2] & 0xFF) << 8) | (response[n - 1] & 0xFF);
            // Example: an answer ending 6A 82 returns 0xE0616A82; one ending 90 00 returns 0.
            ret = sw == 0x9000 ? 0 : 0xE0610000 | sw;
        }
        LogUtil.d(TAG, String.format("transmit result 0x%08X", ret));
        return ret;
    }
}
