/*
 * Creates a Bluetooth EsDevice through EsDeviceManager for a KeyBlePeripheral. It then runs
 * connect, pairing-number authentication, one APDU and disconnect, recording every state a
 * listener sees. The static connect helper is shared with EsBleDeviceRefusedTest.
 */
package com.mividex.transmit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mividex.Host;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsBleDeviceTest {

    private static final byte[] VERIFY_PIN = {(byte) 0x80, 0x20, 0x00, 0x00};

    @Test
    public void connectsAuthenticatesSendsAndDisconnects() {
        EsDeviceManager manager = EsDeviceManager.getInstance(Host.start());
        KeyApplet key = new KeyApplet();
        KeyBlePeripheral peripheral = new KeyBlePeripheral(key, Host.KEY_SN, Host.KEY_ADDRESS);
        EsBluetoothDevice device = (EsBluetoothDevice) manager.createDevice(
                new EsDeviceDescriptor(EsDeviceDescriptor.TYPE_BLUETOOTH, EsDeviceInfo.create(peripheral.device())));
        List<Integer> states = new CopyOnWriteArrayList<>();
        device.addStateListener((oldState, d) -> states.add(d.getState()));

        assertTrue(connect(device));
        // States 1, 4, 5 and 2 must arrive in exactly this order, each once.
        assertEquals(Arrays.asList(1, 4, 5, 2), states);
        assertEquals(key.shownPairingNumber(), device.getPairingNumber());
        // The pairing number must be exactly six digits and match what the key recorded from its
        // AUTH.
        assertTrue(device.getPairingNumber().matches("[0-9]{6}"));

        byte[] answer = new byte[256];
        int[] answerLen = {answer.length};
        assertEquals(0, device.sendApdu(VERIFY_PIN, VERIFY_PIN.length, answer, answerLen));
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOf(answer, answerLen[0]));

        device.disconnect();
        Host.waitFor(() -> device.getState() == 0, 10000);
    }

    /**
     * device.connect blocks, so it runs on the common pool while the test thread waits in
     * Host.waitFor for up to 30 s. join then returns the result, or rethrows a failure wrapped in
     * CompletionException.
     */
    static boolean connect(EsDevice device) {
        CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(device::connect);
        Host.waitFor(connected::isDone, 30000);
        return connected.join();
    }
}
