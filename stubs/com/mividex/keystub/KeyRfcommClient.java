/*
 * STAND-IN for the hardware key over RFCOMM, for Robolectric: it connects to the server socket that
 * the phone listens on (see KeyAdapterShadow) and speaks the key's side of the frame protocol.
 * Tests that use it run with @Config(shadows = KeyAdapterShadow.class).
 */
package com.mividex.keystub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.shadows.ShadowBluetoothSocket;

public class KeyRfcommClient {

    private KeyLink mLink;
    private PipedOutputStream mToPhone;
    private PipedInputStream mFromPhone;

    /**
     * Waits up to timeoutMs for the phone to listen, then connects to it as the device at
     * address.
     *
     * @return false when nothing listened in time
     */
    public boolean connect(KeyApplet applet, String address, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        BluetoothServerSocket server;
        while ((server = KeyAdapterShadow.sListening) == null) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        KeyAdapterShadow.sListening = null;
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        mToPhone = shadowSocket.getInputStreamFeeder();
        mFromPhone = shadowSocket.getOutputStreamSink();
        mLink = new KeyLink(applet, frame -> {
            mToPhone.write(frame);
            mToPhone.flush();
        }, this::hangUp);
        mLink.pump(mFromPhone);
        return true;
    }

    /** The key drops the link. */
    public void hangUp() {
        mLink.close();
        try {
            mToPhone.close();
            mFromPhone.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
