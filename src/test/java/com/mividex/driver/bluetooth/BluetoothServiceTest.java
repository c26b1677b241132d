/*
 * Runs BluetoothService as an RFCOMM server on the shadowed default adapter, with KeyRfcommClient
 * connecting a KeyApplet to it. KeyAdapterShadow is installed so the client can reach the server
 * socket the service opens. APDUs go through getApduSender while the service listens, is connected
 * and after it restarts. State changes reach the test through setStateListener and collect in a
 * CopyOnWriteArrayList, because the listener may run off the test thread.
 */
package com.mividex.driver.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.mividex.Host;
import com.mividex.keystub.KeyAdapterShadow;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyRfcommClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyAdapterShadow.class)
public class BluetoothServiceTest {

    private static final byte[] VERIFY_PIN = {(byte) 0x80, 0x20, 0x00, 0x00};

    @Test
    public void servesTheKeyThatConnectsUntilStopped() throws Exception {
        Host.start();
        BluetoothService service = new BluetoothService(BluetoothAdapter.getDefaultAdapter());
        List<Integer> states = new CopyOnWriteArrayList<>();
        service.setStateListener(states::add);
        byte[] answer = new byte[256];
        int[] answerLen = new int[1];

        service.start();
        Host.waitFor(() -> states.contains(BluetoothService.STATE_LISTEN), 5000);
        // While the service only listens, with no key connected, transmit is expected to give this
        // error code rather than 0.
        assertEquals(0xE0601701, service.getApduSender().transmit(VERIFY_PIN, 4, answer, answerLen));

        KeyApplet key = new KeyApplet();
        assertTrue(new KeyRfcommClient().connect(key, Host.KEY_ADDRESS, 5000));
        Host.waitFor(() -> states.contains(BluetoothService.STATE_CONNECTED), 5000);

        assertEquals(0, service.getApduSender().transmit(VERIFY_PIN, 4, answer, answerLen));
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOf(answer, answerLen[0]));
        // The typed PIN is now wrong. With MAX_TRIES 3, the key's count drops to 2 and it answers
        // 63 C2.
        key.userTypes("999999", null);
        assertEquals(0, service.getApduSender().transmit(VERIFY_PIN, 4, answer, answerLen));
        assertArrayEquals(new byte[]{0x63, (byte) 0xC2}, Arrays.copyOf(answer, answerLen[0]));

        service.stop();
        Host.waitFor(() -> service.getState() == BluetoothService.STATE_NONE, 10000);

        // after a restart the new server's state stands, whenever the old one reports its end
        service.start();
        Host.waitFor(() -> service.getState() == BluetoothService.STATE_LISTEN, 5000);
        // The pump gives the old server time to report its end, and that late report must not
        // overwrite the new server's STATE_LISTEN.
        service.restart();
        Host.pumpFor(1000);
        assertEquals(BluetoothService.STATE_LISTEN, service.getState());
    }
}
