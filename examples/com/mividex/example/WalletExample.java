/*
 * Drives one full wallet session on the Robolectric host against a KeyApplet served by a
 * KeyBlePeripheral: it connects, exports a public key, signs a message, verifies and changes the
 * PIN, then disconnects. Each wallet call goes through call, which hands the wallet a listener and
 * then pumps the main looper until that listener has fired, so the calls run one after another in
 * source order. A single IEsDeviceState listener prints every state change and flags the
 * disconnect, which the final pumpUntil waits for. The test thread only starts calls and pumps the
 * looper; the wallet's answers and state changes come to it through the listeners.
 */
package com.mividex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mividex.driver.util.BytesUtil;
import com.mividex.eshdwallet.EsData;
import com.mividex.eshdwallet.EsHDWallet;
import com.mividex.eshdwallet.IEsDeviceState;
import com.mividex.eshdwallet.IEsHDWallet;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyBlePeripheral;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses the wallet as an app does, on the Robolectric host, with the key stand-in in range.
 * Run it with: mvn -B test -Dtest=WalletExample
 */
@RunWith(RobolectricTestRunner.class)
public class WalletExample {

    private static final String SN = "ESKEY-0042";
    private static final String RECEIVE_PATH = "m/44'/0'/0'/0/0";
    private static final String CHANGE_PATH = "m/44'/0'/0'/1/0";

    @Test
    public void run() {
        // The host's part: a phone with BLE, its adapter on.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // The key stand-in, in range under its serial number; its user types 123456.
        KeyApplet key = new KeyApplet();
        new KeyBlePeripheral(key, SN, "C0:FF:EE:00:00:42").startAdvertising();

        EsHDWallet wallet = EsHDWallet.getInstance(app);
        // Set on the thread that reports the state change and read on the test thread, hence an
        // AtomicBoolean rather than a plain flag.
        final AtomicBoolean gone = new AtomicBoolean();
        wallet.addOnDeviceStateListener(new IEsDeviceState() {
            @Override
            public void connected() {
                System.out.println("state: connected");
            }

            @Override
            public void disConnected() {
                System.out.println("state: disConnected");
                gone.set(true);
            }

            @Override
            public void authenticating(String pairingNumber) {
                System.out.println("state: authenticating, the key shows " + pairingNumber);
            }

            @Override
            public void authenticated() {
                System.out.println("state: authenticated");
            }

            @Override
            public void connectFailed(String msg) {
                System.out.println("state: connectFailed, " + msg);
            }
        });

        // The explicit type argument fixes T, since the implicitly typed lambda gives the compiler
        // nothing to infer it from.
        WalletExample.<Boolean>call("connect " + SN, l -> wallet.connect(SN, l));
        WalletExample.<EsData>call("exportPublicKey " + RECEIVE_PATH, l -> wallet.exportPublicKey(RECEIVE_PATH, 0, l));
        WalletExample.<EsData>call("signData", l -> wallet.signData("Send 0.25 BTC to bc1qexample", RECEIVE_PATH, CHANGE_PATH, l));
        call("verifyPin", wallet::verifyPin);
        key.userTypes("123456", "246810");
        call("changePin", wallet::changePin);
        System.out.println("disconnect");
        wallet.disconnect();
        // Waits for disConnected to set gone, or for the 30 s limit in pumpUntil, whichever comes
        // first.
        pumpUntil(gone);
    }

    /** Makes one wallet call and prints its answer, which arrives on the main looper. */
    private static <T> void call(String name, Consumer<IEsHDWallet.OnResponseListener<T>> walletCall) {
        // Written by the listener and polled by pumpUntil on this thread.
        final AtomicBoolean answered = new AtomicBoolean();
        walletCall.accept((status, result) -> {
            // EsData results are shown as upper-case hex of their bytes, e.g. {0x90, 0x00} as
            // "9000"; anything else, null included, goes through String.valueOf.
            String shown = result instanceof EsData ? BytesUtil.bytesToHexString(((EsData) result).getData()) : String.valueOf(result);
            System.out.println(name + ": status " + status + ", result " + shown);
            answered.set(true);
        });
        pumpUntil(answered);
    }

    private static void pumpUntil(AtomicBoolean done) {
        // Gives up silently after 30 s, so the caller cannot tell a timeout from an answer, and
        // the next call starts either way.
        long end = System.currentTimeMillis() + 30000;
        while (!done.get() && System.currentTimeMillis() < end) {
            // Runs main-looper tasks due in the next 10 ms; the wallet's answers are posted there,
            // so without this they would never reach the listener.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // idleFor only advances the looper's simulated clock, so the sleep gives the
                // wallet's worker threads real time to progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and the caller carries on as after an answer.
                return;
            }
        }
    }
}
