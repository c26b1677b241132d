/*
 * Checks public-key export and signing through the wallet against the values KeyApplet computes
 * from the same path text. The wallet's path encoding and APDU data must therefore match
 * KeyApplet.encodePath byte for byte. The test covers both key formats, paths joined by |,
 * malformed paths, a message the key cannot show, and a refusal at the key.
 */
package com.mividex.eshdwallet;

import static com.mividex.Host.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mividex.Host;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletKeyTest {

    private static final String RECEIVE = "m/44'/0'/0'/0/0";
    /**
     * Uses h instead of ' to mark hardened levels; encodePath sets the 0x80000000 bit for either
     * suffix.
     */
    private static final String CHANGE = "m/44h/0h/0h/1/7";

    @Test
    public void exportsPublicKeysAndSigns() {
        EsHDWallet wallet = EsHDWallet.getInstance(Host.start());
        KeyApplet key = new KeyApplet();
        new KeyBlePeripheral(key, Host.KEY_SN, Host.KEY_ADDRESS).startAdvertising();
        assertEquals(IEsHDWallet.ERROR_NO_ERROR, Host.<Boolean>call(l -> wallet.connect(Host.KEY_SN, l)).status);

        Host.Response<EsData> compressed = call(l -> wallet.exportPublicKey(RECEIVE, 0, l));
        assertEquals(IEsHDWallet.ERROR_NO_ERROR, compressed.status);
        assertArrayEquals(KeyApplet.expectedPublicKey(RECEIVE, 0), compressed.result.getData());
        // Format 0 is one prefix byte and the 32-byte x, 33 bytes in all. Format 1 below is 04, x
        // and the 32-byte y, 65 in all.
        assertEquals(33, compressed.result.getData().length);
        Host.Response<EsData> full = call(l -> wallet.exportPublicKey(RECEIVE, 1, l));
        assertArrayEquals(KeyApplet.expectedPublicKey(RECEIVE, 1), full.result.getData());
        assertEquals(65, full.result.getData().length);

        // Joined paths give their keys back to back in the same order, 66 bytes here for two
        // compressed keys.
        Host.Response<EsData> both = call(l -> wallet.exportPublicKey(RECEIVE + "|" + CHANGE, 0, l));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes(KeyApplet.expectedPublicKey(RECEIVE, 0));
        expected.writeBytes(KeyApplet.expectedPublicKey(CHANGE, 0));
        assertArrayEquals(expected.toByteArray(), both.result.getData());

        // A missing leading m, a non-numeric index, an empty level and a trailing | must each give
        // ERROR_INVALID_PARAM with a null result.
        for (String bad : new String[]{"44'/0'", "m/44'/x", "m//1", RECEIVE + "|"}) {
            Host.Response<EsData> refused = call(l -> wallet.exportPublicKey(bad, 0, l));
            assertEquals(bad, IEsHDWallet.ERROR_INVALID_PARAM, refused.status);
            assertNull(refused.result);
        }

        String message = "Send 0.25 BTC to bc1qexample";
        Host.Response<EsData> signed = call(l -> wallet.signData(message, RECEIVE, CHANGE, l));
        assertEquals(IEsHDWallet.ERROR_NO_ERROR, signed.status);
        assertArrayEquals(KeyApplet.expectedSignature(RECEIVE, CHANGE, message), signed.result.getData());

        // An empty change path encodes as a single 00 count byte, which still goes into the signed
        // data.
        Host.Response<EsData> noChange = call(l -> wallet.signData(message, RECEIVE, "", l));
        assertArrayEquals(KeyApplet.expectedSignature(RECEIVE, "", message), noChange.result.getData());

        // The newline falls outside the printable range 0x20 to 0x7E that KeyApplet accepts, so
        // the key answers 6F EB. The wallet is expected to report that as
        // ERROR_INVALID_SIGN_MESSAGE.
        Host.Response<EsData> unshowable = call(l -> wallet.signData("two\nlines", RECEIVE, CHANGE, l));
        assertEquals(IEsHDWallet.ERROR_INVALID_SIGN_MESSAGE, unshowable.status);
        assertNull(unshowable.result);

        // From here the key refuses whatever it shows, so SIGN answers 6F F8.
        key.userConfirms(false);
        assertEquals(IEsHDWallet.ERROR_OPERATION_FAILED,
                Host.<EsData>call(l -> wallet.signData(message, RECEIVE, CHANGE, l)).status);
    }
}
