/*
 * Exercises EsBleManger and BluetoothLeClass against a KeyBlePeripheral: it connects by address,
 * sends a status request frame and reads the key's status frame back, then checks the version
 * strings. It ends the link twice, once through ISerialKeyPdd.Disconnect and once through
 * ExplicitDisconnect on the link looked up by its connect ID. Both rounds wait for the disconnect
 * callback and check that the link then reports disconnect or error.
 */
package com.mividex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.mividex.Host;
import com.mividex.driver.ble.BluetoothLeClass;
import com.mividex.driver.ble.EsBleManger;
import com.mividex.driver.ble.ISerialKeyPdd;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;
import com.mividex.keystub.KeyLink;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeClassTest {

    @Test
    public void connectsMovesFramesAndDisconnects() throws Exception {
        EsBleManger manager = EsBleManger.getInstance(Host.start());
        // Constructed without startAdvertising; the connection below is made by address.
        new KeyBlePeripheral(new KeyApplet(), Host.KEY_SN, Host.KEY_ADDRESS);
        AtomicReference<ISerialKeyPdd> connected = new AtomicReference<>();
        AtomicReference<String> disconnected = new AtomicReference<>();

        // A true return is not enough: the test then waits for the connect callback to hand over
        // the link.
        assertTrue(manager.connectDevice(Host.KEY_ADDRESS, 20000,
                (pdd, address) -> connected.set(pdd),
                (pdd, address, error) -> disconnected.set(address)));
        Host.waitFor(() -> connected.get() != null, 20000);
        ISerialKeyPdd pdd = connected.get();
        assertEquals(BluetoothLeClass.BLE_Normal_Key, pdd.GetKeyTye());

        // OP_REQUEST_STATUS brings the key's OP_STATUS: receiving, no answer, no APDU yet
        byte[] request = KeyLink.frame(0x01, new byte[0]);
        assertTrue(pdd.SendData(request, request.length));
        byte[] status = KeyLink.frame(0x83, new byte[]{1, 0, 0, (byte) 0xFF});
        byte[] received = new byte[64];
        int[] n = new int[1];
        // The reply may come in several parts, so each poll appends what GetRecvData gives at n[0]
        // until at least status.length bytes are in; a poll that gives 0 copies nothing.
        Host.waitFor(() -> {
            byte[] part = new byte[64];
            int k = pdd.GetRecvData(part);
            System.arraycopy(part, 0, received, n[0], k);
            return (n[0] += k) >= status.length;
        }, 5000);
        // Compares all the bytes received, so an extra byte after the frame fails the check.
        assertArrayEquals(status, Arrays.copyOf(received, n[0]));

        assertEquals(KeyBlePeripheral.FIRMWARE_VERSION, pdd.getFirmwareVersion());
        assertEquals(KeyBlePeripheral.SOFTWARE_VERSION, pdd.getSoftwareVersion());

        assertTrue(pdd.Disconnect());
        Host.waitFor(() -> disconnected.get() != null, 10000);
        assertEquals(Host.KEY_ADDRESS, disconnected.get());
        assertTrue(pdd.IsDisconnectOrError());

        // again, ended by the app this time
        connected.set(null);
        disconnected.set(null);
        assertTrue(manager.connectDevice(Host.KEY_ADDRESS, 20000,
                (p, address) -> connected.set(p),
                (p, address, error) -> disconnected.set(address)));
        Host.waitFor(() -> connected.get() != null, 20000);
        // Looks up the BluetoothLeClass behind the handed-out link by its connect ID.
        BluetoothLeClass link = manager.findDeviceById(connected.get().GetConnectID());
        link.ExplicitDisconnect();
        Host.waitFor(() -> disconnected.get() != null, 10000);
        // Checks the second link, the one handed over by this round's connect callback.
        assertTrue(connected.get().IsDisconnectOrError());
    }
}
