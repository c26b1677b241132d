/*
 * Adds the Bluetooth side of a device: its EsDeviceInfo and the pairing step. doAuth makes a
 * random number, moves to state 4, sends the number to the key and moves to state 5 once the key
 * accepts it.
 */
package com.mividex.transmit;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * A key reached over Bluetooth. Before it is used, the user checks that the key shows the same
 * pairing number as the app and confirms it on the key.
 */
public abstract class EsBluetoothDevice extends EsDevice {

    /**
     * One generator shared by all devices for their pairing numbers.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    private final EsDeviceInfo mDeviceInfo;

    /**
     * Volatile so that a read on another thread sees the number from the latest doAuth.
     */
    private volatile String mPairingNumber = null;

    public EsBluetoothDevice(EsDeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public EsDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * The number of the last auth, shown to the user while the state is 4.
     */
    public String getPairingNumber() {
        return mPairingNumber;
    }

    /**
     * Sends a new 6-digit pairing number to the key (AUTH, 80 10 00 00 Lc) and waits for the
     * user to confirm it there.
     *
     * @return true when the key answers 90 00; the state is then 5
     */
    protected boolean doAuth() {
        // Shorter numbers are zero-padded to six digits, e.g. 42 becomes "000042".
        mPairingNumber = String.format("%06d", sRandom.nextInt(1000000));
        // Set before sending, so a state listener can show the number while the key waits for the
        // user.
        setState(4);

        byte[] number = mPairingNumber.getBytes(StandardCharsets.US_ASCII);
        // CLA 80, INS 10, P1 and P2 left at 0, Lc 6, then the six ASCII digits: 11 bytes in all.
        byte[] apdu = new byte[5 + number.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = 0x10;
        apdu[4] = (byte) number.length;
        System.arraycopy(number, 0, apdu, 5, number.length);
        // A failure returns false and leaves the state at 4.
        if (EsTransmitterJni.transmit(apdu) != 0) {
            return false;
        }
        setState(5);
        return true;
    }
}
