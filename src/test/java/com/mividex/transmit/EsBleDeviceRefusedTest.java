/*
 * Has the key refuse the pairing number it shows, so its AUTH answers 6F F8. connect on a
 * Bluetooth EsDevice must then return false, and the device must fall back to state 0.
 */
package com.mividex.transmit;

import static org.junit.Assert.assertFalse;

import com.mividex.Host;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsBleDeviceRefusedTest {

    @Test
    public void aRefusedPairingNumberLeavesTheDeviceDisconnected() {
        EsDeviceManager manager = EsDeviceManager.getInstance(Host.start());
        KeyApplet key = new KeyApplet();
        key.userConfirms(false);
        KeyBlePeripheral peripheral = new KeyBlePeripheral(key, Host.KEY_SN, Host.KEY_ADDRESS);
        EsDevice device = manager.createDevice(
                new EsDeviceDescriptor(EsDeviceDescriptor.TYPE_BLUETOOTH, EsDeviceInfo.create(peripheral.device())));

        assertFalse(EsBleDeviceTest.connect(device));
        // The state may reach 0 only after connect has returned, so the test waits for it rather
        // than checking once.
        Host.waitFor(() -> device.getState() == 0, 10000);
    }
}
