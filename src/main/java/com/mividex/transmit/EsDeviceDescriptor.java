/*
 * Pairs a device type with its EsDeviceInfo as the input to EsDeviceManager.createDevice.
 */
package com.mividex.transmit;

/**
 * What EsDeviceManager needs to make a device: its type and its info.
 */
public class EsDeviceDescriptor {

    /**
     * The only type createDevice turns into a device.
     */
    public static final int TYPE_BLUETOOTH = 2;

    private final int mType;
    private final EsDeviceInfo mDeviceInfo;

    public EsDeviceDescriptor(int type, EsDeviceInfo deviceInfo) {
        mType = type;
        mDeviceInfo = deviceInfo;
    }

    public int getType() {
        return mType;
    }

    public EsDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }
}
