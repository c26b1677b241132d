/*
 * STAND-IN part of the Robolectric host: a BluetoothAdapter shadow that keeps the RFCOMM server
 * socket it last handed out, so that the key stand-in can connect to it.
 */
package com.mividex.keystub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class KeyAdapterShadow extends ShadowBluetoothAdapter {

    static volatile BluetoothServerSocket sListening = null;

    @Override
    @Implementation
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        // Only the most recent server socket is kept, since each call overwrites the static field.
        sListening = super.listenUsingRfcommWithServiceRecord(name, uuid);
        return sListening;
    }
}
