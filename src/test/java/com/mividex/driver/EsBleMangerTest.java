/*
 * Drives the EsBleManger singleton against Robolectric's shadowed BluetoothAdapter. It switches
 * the adapter off and on, runs timed LE scans, queries bond states by address, removes a bond and
 * does a connect-and-close touch. A KeyBlePeripheral advertises so the scan has something to find.
 * shadowOf exposes the adapter's registered scan callbacks and the device's GATT clients, so the
 * test can check what the manager left behind.
 */
package com.mividex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.mividex.Host;
import com.mividex.driver.ble.EsBleManger;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsBleMangerTest {

    @Test
    public void scansSwitchesTheAdapterAndManagesBonds() {
        EsBleManger manager = EsBleManger.getInstance(Host.start());
        BluetoothAdapter adapter = manager.GetAdapter();

        manager.disableAdapter();
        assertFalse(adapter.isEnabled());
        manager.enableAdapter();
        assertTrue(adapter.isEnabled());

        // a timed scan sees the key's advertisement and stops by itself
        KeyBlePeripheral key = new KeyBlePeripheral(new KeyApplet(), Host.KEY_SN, Host.KEY_ADDRESS);
        key.startAdvertising();
        AtomicReference<BluetoothDevice> seen = new AtomicReference<>();
        BluetoothAdapter.LeScanCallback callback = (device, rssi, scanRecord) -> seen.set(device);
        // The test never calls stopLeScan for this callback, so the manager's own 500 ms timer
        // must remove it from the adapter within the 5 s wait.
        manager.startLeScan(500, callback);
        Host.waitFor(() -> seen.get() != null, 5000);
        assertEquals(Host.KEY_ADDRESS, seen.get().getAddress());
        Host.waitFor(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty(), 5000);
        key.stopAdvertising();

        // a timed scan stopped early leaves no timer behind that could end the next scan's stop
        BluetoothAdapter.LeScanCallback early = (device, rssi, scanRecord) -> { };
        BluetoothAdapter.LeScanCallback next = (device, rssi, scanRecord) -> { };
        // If the 300 ms timer of early outlived stopLeScan, it would fire inside the 600 ms pump
        // while next is scanning. next is started with duration 0 and stopped by hand, so no
        // callback may remain afterwards.
        manager.startLeScan(300, early);
        manager.stopLeScan(early);
        manager.startLeScan(0, next);
        Host.pumpFor(600);
        manager.stopLeScan(next);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        String other = "AA:BB:CC:DD:EE:01";
        BluetoothDevice bonded = adapter.getRemoteDevice(other);
        assertTrue(manager.IsBondNone(other));
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDING);
        assertTrue(manager.IsBonding(other));
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(manager.IsBonded(other));
        assertFalse(manager.IsBondNone(other));
        shadowOf(bonded).setCreatedBond(true);
        // setCreatedBond(true) makes the shadowed removal succeed once. The second call is
        // expected to return false, so removing a bond that is already gone counts as a failure.
        assertTrue(manager.removeBond(other));
        assertFalse(manager.removeBond(other));

        assertTrue(manager.touchDevice(other));
        assertEquals(1, shadowOf(bonded).getBluetoothGatts().size());
        // the touch's client is closed once its connection attempt settles
        shadowOf(bonded).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(shadowOf(shadowOf(bonded).getBluetoothGatts().get(0)).isClosed());
    }
}
