/*
 * Process-wide factory for devices: the first getInstance records the application context for
 * LibUtil, and createDevice maps a descriptor's type to a device class.
 */
package com.mividex.transmit;

import android.content.Context;

import com.mividex.transmit.util.LibUtil;

/**
 * Makes devices from their descriptors.
 */
public class EsDeviceManager {

    private static EsDeviceManager sInstance;

    private EsDeviceManager() {
    }

    public static synchronized EsDeviceManager getInstance(Context context) {
        // The context passed on later calls is not used.
        if (sInstance == null) {
            LibUtil.setApplicationContext(context);
            sInstance = new EsDeviceManager();
        }
        return sInstance;
    }

    /**
     * @return an EsBleDevice for a Bluetooth descriptor (type 2), else null
     */
    public EsDevice createDevice(EsDeviceDescriptor descriptor) {
        if (descriptor.getType() == EsDeviceDescriptor.TYPE_BLUETOOTH) {
            return new EsBleDevice(descriptor.getDeviceInfo());
        }
        // Any type other than 2 gives null, so callers must check.
        return null;
    }
}
