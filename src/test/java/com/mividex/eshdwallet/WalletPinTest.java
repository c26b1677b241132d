/*
 * Runs VERIFY and CHANGE PIN through the wallet against a KeyApplet whose typed PINs the test
 * sets. It then uses up the try counter until the key locks.
 */
package com.mividex.eshdwallet;

import static com.mividex.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mividex.Host;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletPinTest {

    @Test
    public void verifiesAndChangesThePinUntilItLocks() {
        EsHDWallet wallet = EsHDWallet.getInstance(Host.start());
        KeyApplet key = new KeyApplet();
        new KeyBlePeripheral(key, Host.KEY_SN, Host.KEY_ADDRESS).startAdvertising();
        assertEquals(IEsHDWallet.ERROR_NO_ERROR, Host.<Boolean>call(l -> wallet.connect(Host.KEY_SN, l)).status);

        Host.Response<Boolean> right = call(wallet::verifyPin);
        assertEquals(IEsHDWallet.ERROR_NO_ERROR, right.status);
        assertTrue(right.result);

        // CHANGE PIN checks the typed PIN the same way VERIFY does and, only if it is right, makes
        // newPin the key's PIN.
        key.userTypes(key.pin(), "246810");
        Host.Response<Boolean> changed = call(wallet::changePin);
        assertEquals(IEsHDWallet.ERROR_NO_ERROR, changed.status);
        assertTrue(changed.result);
        assertEquals("246810", key.pin());

        // With MAX_TRIES 3, the loop makes two wrong tries, answered 63 C2 and 63 C1. The third
        // wrong try below takes the count to 0 and answers 63 C0, which the wallet must report as
        // ERROR_PIN_LOCK.
        key.userTypes("123456", null);
        for (int triesLeft = KeyApplet.MAX_TRIES - 1; triesLeft > 0; triesLeft--) {
            Host.Response<Boolean> wrong = call(wallet::verifyPin);
            assertEquals(IEsHDWallet.ERROR_INVALID_PIN, wrong.status);
            assertFalse(wrong.result);
        }
        assertEquals(IEsHDWallet.ERROR_PIN_LOCK, Host.<Boolean>call(wallet::verifyPin).status);
        // With the count at 0, the key answers 69 83 before comparing, so even the right PIN stays
        // locked out.
        key.userTypes("246810", null);
        assertEquals(IEsHDWallet.ERROR_PIN_LOCK, Host.<Boolean>call(wallet::verifyPin).status);
    }
}
