/*
 * Holds a key's Bluetooth address and name, taken from a BluetoothDevice and, after a scan, from
 * the local name field of its advertisement. getLocalName walks the advertisement's fields, and
 * create prefers the name found there.
 */
package com.mividex.transmit;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;

/**
 * A key found by a scan, or given by the app: its name and Bluetooth address.
 */
@SuppressLint("MissingPermission")
public class EsDeviceInfo {

    // advertising data types of the shortened and the complete local name
    private static final int AD_SHORT_LOCAL_NAME = 0x08;
    private static final int AD_COMPLETE_LOCAL_NAME = 0x09;

    public String address;
    private String name;

    public static EsDeviceInfo create(BluetoothDevice device) {
        EsDeviceInfo info = new EsDeviceInfo();
        info.address = device.getAddress();
        // May be null when the system has no name for the device.
        info.name = device.getName();
        return info;
    }

    /**
     * The name comes from the scan record's local name field, else from the device.
     */
    public static EsDeviceInfo create(BluetoothDevice device, int rssi, byte[] scanRecord) {
        EsDeviceInfo info = create(device);
        String name = getLocalName(scanRecord);
        if (name != null) {
            info.name = name;
        }
        return info;
    }

    /**
     * The scan record is a run of fields: length (counting the type byte), type, data. A length
     * of 0 ends it.
     */
    private static String getLocalName(byte[] scanRecord) {
        int i = 0;
        while (i < scanRecord.length && scanRecord[i] != 0) {
            int len = scanRecord[i] & 0xFF;
            // Stops when a field would run past the end of the record.
            if (i + len >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == AD_COMPLETE_LOCAL_NAME || type == AD_SHORT_LOCAL_NAME) {
                // The name is the field's data: len minus the type byte. Example: record 02 01 06
                // 05 09 41 42 43 44 skips the first field, finds type 09 at index 4 and reads 4
                // bytes from index 5, giving "ABCD".
                return new String(scanRecord, i + 2, len - 1, StandardCharsets.UTF_8);
            }
            // Skips the length byte and len more bytes.
            i += len + 1;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
