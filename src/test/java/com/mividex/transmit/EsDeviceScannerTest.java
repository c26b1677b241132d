/*
 * Looks up devices by advertised name with getDeviceInfoByData, which blocks for up to the given
 * time. Each lookup therefore runs on the common pool while the test thread waits. An advertised
 * name yields that device's address and name. A name nobody advertises yields null once its 1000
 * ms have passed.
 */
package com.mividex.transmit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mividex.Host;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsDeviceScannerTest {

    @Test
    public void findsTheKeyByItsAdvertisedName() {
        EsDeviceScanner scanner = EsDeviceScanner.createScanner(Host.start());
        new KeyBlePeripheral(new KeyApplet(), Host.KEY_SN, Host.KEY_ADDRESS).startAdvertising();

        CompletableFuture<EsDeviceInfo> found = CompletableFuture.supplyAsync(
                () -> scanner.getDeviceInfoByData(Host.KEY_SN, 5000));
        Host.waitFor(found::isDone, 10000);
        assertEquals(Host.KEY_ADDRESS, found.join().getAddress());
        assertEquals(Host.KEY_SN, found.join().getName());

        CompletableFuture<EsDeviceInfo> unknown = CompletableFuture.supplyAsync(
                () -> scanner.getDeviceInfoByData("ESKEY-9999", 1000));
        Host.waitFor(unknown::isDone, 5000);
        assertNull(unknown.join());
    }
}
