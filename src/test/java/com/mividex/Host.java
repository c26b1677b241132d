/*
 * Shared test helpers for the Robolectric host: start makes the shadow phone report BLE with its
 * adapter on, waitFor and pumpFor drive the main looper while real time passes, and call turns a
 * wallet's listener-based call into a blocking one that returns the status and result.
 */
package com.mividex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mividex.eshdwallet.IEsHDWallet;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/** The Android host's part in the tests: a phone with BLE on, and its main looper pumped. */
public final class Host {

    /**
     * The serial and address under which tests set up their key peripheral.
     */
    public static final String KEY_SN = "ESKEY-0042";
    public static final String KEY_ADDRESS = "C0:FF:EE:00:00:42";

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    /** Pumps the main looper until done, failing after timeoutMs. */
    public static void waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            // Checked only while the condition is false, so a condition already true passes even
            // after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor runs tasks due in the next 10 ms of looper time; the sleep lets worker
            // threads make real progress between pumps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than a silent return.
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps the main looper for ms, so that what must not happen has had its chance. */
    public static void pumpFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The 5 s margin keeps waitFor's own timeout from firing before ms have passed.
        waitFor(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** A wallet call's answer: its status and result. */
    public static final class Response<T> {
        public final int status;
        public final T result;

        Response(int status, T result) {
            this.status = status;
            this.result = result;
        }
    }

    /** Makes a wallet call and waits for its answer on the main looper. */
    public static <T> Response<T> call(Consumer<IEsHDWallet.OnResponseListener<T>> walletCall) {
        AtomicReference<Response<T>> response = new AtomicReference<>();
        // The listener runs on the main looper during waitFor and stores the answer for the test
        // thread to read.
        walletCall.accept((status, result) -> response.set(new Response<>(status, result)));
        // Fails the test when no answer comes within 60 s.
        waitFor(() -> response.get() != null, 60000);
        return response.get();
    }
}
