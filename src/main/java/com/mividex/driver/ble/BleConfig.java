/*
 * Holds, in static fields, the connection parameters the key is asked for and the write mode used
 * toward it. setConnectParam and JudgeMode fill them, the getters read them, and every field keeps
 * its default until one of the setters runs.
 */
package com.mividex.driver.ble;

import android.os.Build;

/**
 * Connection parameters sent to the key, and how this phone writes to it.
 */
public class BleConfig {

    // connection interval in 1.25 ms units
    private static int sMinInterval;
    /**
     * Same 1.25 ms units as sMinInterval.
     */
    private static int sMaxInterval;
    private static int sSlaveLatency;
    // supervision timeout in 10 ms units
    private static int sTimeoutMultiplier;
    private static int sPowerMode;

    /**
     * Until JudgeMode runs: write with response and no delay after a write.
     */
    private static boolean sWriteTypeDefault = true;
    private static int sDelayMsAfterWrite = 0;

    public static void setConnectParam(int minInterval, int maxInterval, int slaveLatency,
                                       int timeoutMultiplier, int powerMode) {
        sMinInterval = minInterval;
        sMaxInterval = maxInterval;
        sSlaveLatency = slaveLatency;
        sTimeoutMultiplier = timeoutMultiplier;
        sPowerMode = powerMode;
    }

    public static int getMinInterval() {
        return sMinInterval;
    }

    public static int getMaxInterval() {
        return sMaxInterval;
    }

    public static int getSlaveLatency() {
        return sSlaveLatency;
    }

    public static int getTimeoutMultiplier() {
        return sTimeoutMultiplier;
    }

    public static int getPowermode() {
        return sPowerMode;
    }

    /**
     * true: write with response
     */
    public static boolean GetWriteType() {
        return sWriteTypeDefault;
    }

    public static int GetDelayMsAfterWrite() {
        return sDelayMsAfterWrite;
    }

    /**
     * Stacks before Android 8.0 drop writes without response under load, so they write with
     * response; later ones write without response and leave the key 10 ms between parts.
     */
    public static void JudgeMode() {
        // Example: SDK 26 (O) gives false and a 10 ms delay; SDK 25 gives true and no delay.
        sWriteTypeDefault = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        sDelayMsAfterWrite = sWriteTypeDefault ? 0 : 10;
    }
}
