/*
 * Runs a BLE scan through EsBleManger and blocks the caller until an advertisement with the wanted
 * name arrives or the time runs out. The scan callback records the first match and releases a
 * latch that the calling thread waits on.
 */
package com.mividex.transmit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mividex.driver.ble.EsBleManger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds a key by the name it advertises.
 */
public class EsDeviceScanner {

    private final Context mContext;

    private EsDeviceScanner(Context context) {
        mContext = context;
    }

    public static EsDeviceScanner createScanner(Context context) {
        return new EsDeviceScanner(context);
    }

    /**
     * Scans LE advertisements until a key advertises the name data.
     *
     * @return its info, or null when none did within timeoutMs
     */
    public EsDeviceInfo getDeviceInfoByData(final String data, int timeoutMs) {
        // One-element array so the callback can hand its result back to the waiting thread.
        final EsDeviceInfo[] found = new EsDeviceInfo[1];
        final CountDownLatch latch = new CountDownLatch(1);
        BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                EsDeviceInfo info = EsDeviceInfo.create(device, rssi, scanRecord);
                // Exact, case-sensitive name match; only the first match is kept and later ones
                // are ignored.
                if (data.equals(info.getName()) && found[0] == null) {
                    found[0] = info;
                    latch.countDown();
                }
            }
        };
        EsBleManger manager = EsBleManger.getInstance(mContext);
        manager.startLeScan(timeoutMs, callback);
        try {
            // The await result is not checked: timeout and match both fall through, and found[0]
            // tells them apart.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the method still stops the scan and returns what
            // was found so far.
            e.printStackTrace();
        }
        // Runs on every path, timeout included.
        manager.stopLeScan(callback);
        return found[0];
    }
}
