/*
 * Connects the EsHDWallet singleton directly to a KeyBlePeripheral's device, with and without its
 * scan record, and follows the StateLog through disconnect, reconnect and listener removal. No
 * advertising is started, since the device is passed in rather than searched for. Host.call hands
 * each asynchronous wallet call a listener and returns a Response holding the status and result
 * that were reported.
 */
package com.mividex.eshdwallet;

import static com.mividex.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mividex.Host;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletConnectDeviceTest {

    @Test
    public void connectsToAGivenDeviceAndDisconnects() {
        EsHDWallet wallet = EsHDWallet.getInstance(Host.start());
        KeyBlePeripheral key = new KeyBlePeripheral(new KeyApplet(), Host.KEY_SN, Host.KEY_ADDRESS);
        StateLog log = new StateLog();
        wallet.addOnDeviceStateListener(log);

        assertEquals(IEsHDWallet.ERROR_INVALID_PARAM, Host.<Boolean>call(l -> wallet.connect(null, null, l)).status);

        Host.Response<Boolean> withRecord = call(l -> wallet.connect(key.device(), key.scanRecord(), l));
        assertEquals(IEsHDWallet.ERROR_NO_ERROR, withRecord.status);
        assertTrue(withRecord.result);

        wallet.disconnect();
        Host.waitFor(() -> log.events.contains("disConnected"), 10000);
        // After the reported disconnect, a key operation is expected to fail with
        // ERROR_CONNECT_FAILED and a null result.
        Host.Response<EsData> afterwards = call(l -> wallet.exportPublicKey("m/44'/0'/0'/0/0", 0, l));
        assertEquals(IEsHDWallet.ERROR_CONNECT_FAILED, afterwards.status);
        assertNull(afterwards.result);

        Host.Response<Boolean> withoutRecord = call(l -> wallet.connect(key.device(), null, l));
        assertEquals(IEsHDWallet.ERROR_NO_ERROR, withoutRecord.status);
        assertTrue(withoutRecord.result);

        // connecting again drops the connected device first
        log.events.clear();
        assertTrue(Host.<Boolean>call(l -> wallet.connect(key.device(), null, l)).result);
        // Index 0 means the disconnect of the device that was already connected must be the first
        // event logged, ahead of the new connection's events.
        assertEquals(0, log.events.indexOf("disConnected"));
        assertTrue(log.events.contains("connected"));

        // with the listener removed, the disconnect goes unreported
        wallet.removeDeviceStateListener();
        log.events.clear();
        wallet.disconnect();
        Host.pumpFor(1000);
        assertTrue(log.events.isEmpty());
    }
}
