/*
 * STAND-IN for the hardware key over BLE, for Robolectric: a GATT peripheral hooked into
 * ShadowBluetoothDevice's connection interceptor. Service FFC1 has FFC1 (APDU frames in, write),
 * FFC3 (frames out, notify; writable too, so the driver takes its normal-key path), FFC2 (config
 * in) and FFC4 (config out, notify); Device Information 180A has the firmware (2A26) and software
 * (2A28) versions. It advertises its name to LE scans.
 */
package com.mividex.keystub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class KeyBlePeripheral {

    public static final String FIRMWARE_VERSION = "KEY-FW 1.2.0";
    public static final String SOFTWARE_VERSION = "KEY-SW 3.4.5";

    static final UUID SERVICE = uuid("FFC1");
    static final UUID APDU_IN = uuid("FFC1");
    static final UUID CONFIG_IN = uuid("FFC2");
    static final UUID FRAMES_OUT = uuid("FFC3");
    static final UUID CONFIG_OUT = uuid("FFC4");
    static final UUID CLIENT_CONFIG = uuid("2902");
    static final UUID DEVICE_INFO = uuid("180A");
    static final UUID FIRMWARE = uuid("2A26");
    static final UUID SOFTWARE = uuid("2A28");

    // what one notification carries
    private static final int NOTIFY_SIZE = 20;

    private final KeyApplet mApplet;
    private final String mName;
    private final BluetoothDevice mDevice;
    private volatile boolean mAdvertising = false;

    public KeyBlePeripheral(KeyApplet applet, String name, String address) {
        mApplet = applet;
        mName = name;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice device() {
        return mDevice;
    }

    /** Flags, then the complete local name. */
    public byte[] scanRecord() {
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0x02, 0x01, 0x06, (byte) (name.length + 1), 0x09});
        out.writeBytes(name);
        return out.toByteArray();
    }

    /** Shows the scan record to every running LE scan, every 50 ms, until stopAdvertising. */
    public void startAdvertising() {
        mAdvertising = true;
        new Thread(() -> {
            while (mAdvertising) {
                List<BluetoothAdapter.LeScanCallback> scans;
                try {
                    scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
                } catch (RuntimeException e) {
                    scans = new ArrayList<>();  // a scan started or stopped meanwhile
                }
                for (BluetoothAdapter.LeScanCallback scan : scans) {
                    // Every report gives the same RSSI of -50 and the same scan record, while a
                    // real radio measures a new signal strength for each received advertisement,
                    // so the value varies with distance and interference.
                    scan.onLeScan(mDevice, -50, scanRecord());
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "key_advertiser").start();
    }

    public void stopAdvertising() {
        mAdvertising = false;
    }

    private void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback phone = shadowGatt.getGattCallback();
        BluetoothGattService keyService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        keyService.addCharacteristic(characteristic(APDU_IN, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        keyService.addCharacteristic(characteristic(CONFIG_IN, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{0x01, 0x04, 0x00}));
        BluetoothGattCharacteristic framesOut = characteristic(FRAMES_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        BluetoothGattCharacteristic configOut = characteristic(CONFIG_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        for (BluetoothGattCharacteristic notifying : Arrays.asList(framesOut, configOut)) {
            notifying.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            keyService.addCharacteristic(notifying);
            shadowGatt.allowCharacteristicNotification(notifying);
        }
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ,
                FIRMWARE_VERSION.getBytes(StandardCharsets.US_ASCII)));
        info.addCharacteristic(characteristic(SOFTWARE, BluetoothGattCharacteristic.PROPERTY_READ,
                SOFTWARE_VERSION.getBytes(StandardCharsets.US_ASCII)));
        shadowGatt.addDiscoverableService(keyService);
        shadowGatt.addDiscoverableService(info);

        final KeyLink link = new KeyLink(mApplet, frame -> {
            for (int i = 0; i < frame.length; i += NOTIFY_SIZE) {
                BluetoothGattCharacteristic out = characteristic(FRAMES_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        Arrays.copyOfRange(frame, i, Math.min(frame.length, i + NOTIFY_SIZE)));
                phone.onCharacteristicChanged(gatt, out);
            }
        }, () -> shadowGatt.notifyDisconnection(mDevice.getAddress()));

        // The phone's callback, seen by the key on its way.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    link.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().equals(APDU_IN)) {
                    link.receive(c.getValue());
                }
                phone.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                phone.onCharacteristicChanged(g, c);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                phone.onReadRemoteRssi(g, rssi, status);
            }
        });
        shadowGatt.notifyConnection(mDevice.getAddress());
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) {
            c.setValue(value);
        }
        return c;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805F9B34FB");
    }
}
