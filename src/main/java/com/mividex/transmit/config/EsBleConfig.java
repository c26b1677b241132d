/*
 * Hands the fixed BLE connection parameters below to BleConfig when setDefaultParam is called.
 */
package com.mividex.transmit.config;

import android.content.Context;

import com.mividex.driver.ble.BleConfig;

/**
 * The BLE connection parameters that this library asks the key for.
 */
public class EsBleConfig {

    // 30 ms to 50 ms interval (1.25 ms units), no slave latency, 4 s supervision timeout (10 ms
    // units), normal power mode
    private static final int MIN_INTERVAL = 24;
    private static final int MAX_INTERVAL = 40;
    private static final int SLAVE_LATENCY = 0;
    private static final int TIMEOUT_MULTIPLIER = 400;
    private static final int POWER_MODE = 0;

    private static EsBleConfig sInstance;

    private EsBleConfig() {
    }

    /**
     * The context is not used; every call returns the same object.
     */
    public static synchronized EsBleConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EsBleConfig();
        }
        return sInstance;
    }

    public void setDefaultParam() {
        // Overwrites whatever setConnectParam had stored before.
        BleConfig.setConnectParam(MIN_INTERVAL, MAX_INTERVAL, SLAVE_LATENCY, TIMEOUT_MULTIPLIER, POWER_MODE);
    }
}
