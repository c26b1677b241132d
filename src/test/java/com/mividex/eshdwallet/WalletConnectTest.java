/*
 * Connects the wallet by serial number, which it has to find among advertising devices, for both
 * an unknown serial and the advertised one. Each case checks the status, the result and the exact
 * state callbacks.
 */
package com.mividex.eshdwallet;

import static com.mividex.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mividex.Host;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletConnectTest {

    @Test
    public void connectsBySerialNumberAndReportsTheKeyState() {
        EsHDWallet wallet = EsHDWallet.getInstance(Host.start());
        KeyApplet key = new KeyApplet();
        new KeyBlePeripheral(key, Host.KEY_SN, Host.KEY_ADDRESS).startAdvertising();
        StateLog log = new StateLog();
        wallet.addOnDeviceStateListener(log);

        assertEquals(IEsHDWallet.ERROR_INVALID_PARAM, Host.<Boolean>call(l -> wallet.connect("", l)).status);

        Host.Response<Boolean> missing = call(l -> wallet.connect("ESKEY-9999", l));
        assertEquals(IEsHDWallet.ERROR_NO_DEVICE, missing.status);
        assertFalse(missing.result);
        // A failed search is expected to produce exactly one event, connectFailed with the message
        // shown, and nothing before it.
        assertEquals(Collections.singletonList("connectFailed device not found"), log.events);
        log.events.clear();

        Host.Response<Boolean> found = call(l -> wallet.connect(Host.KEY_SN, l));
        assertEquals(IEsHDWallet.ERROR_NO_ERROR, found.status);
        assertTrue(found.result);
        // The order is fixed: the pairing number the key showed comes first, then authenticated,
        // then connected.
        assertEquals(Arrays.asList("authenticating " + key.shownPairingNumber(), "authenticated", "connected"),
                log.events);
    }
}
