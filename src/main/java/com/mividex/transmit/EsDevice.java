/*
 * Base class of every key the library talks to: holds the numeric state, tells listeners of each
 * change together with the state it replaced, and on connect makes itself the target of the native
 * core's APDUs through EsTransmitterJni. Subclasses supply the transport: disconnect, sendApdu and
 * the communicator type.
 */
package com.mividex.transmit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A key that the library talks to. States: 0 disconnected, 1 connecting, 2 connected,
 * 4 authenticating, 5 authenticated.
 */
public abstract class EsDevice {

    public interface OnStateChangeListener {
        void onStateChange(int oldState, EsDevice device);
    }

    /**
     * Volatile so getState on any thread sees the last setState.
     */
    private volatile int mState = 0;

    /**
     * Copy-on-write so listeners may be added or removed while setState is iterating over them.
     */
    private final List<OnStateChangeListener> mStateListeners = new CopyOnWriteArrayList<OnStateChangeListener>();

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        // Only state 2 counts; an authenticated device in state 5 reports false.
        return mState == 2;
    }

    /**
     * Listeners run on the thread that changes the state.
     */
    protected void setState(int state) {
        // Listeners get the old state and read the new one from the device; setting the same state
        // again still notifies them.
        int oldState = mState;
        mState = state;
        for (OnStateChangeListener listener : mStateListeners) {
            listener.onStateChange(oldState, this);
        }
    }

    public void addStateListener(OnStateChangeListener listener) {
        mStateListeners.add(listener);
    }

    public void removeStateListener(OnStateChangeListener listener) {
        mStateListeners.remove(listener);
    }

    /**
     * Subclasses call this first: from here on the native core's APDUs go to this device.
     */
    public boolean connect() {
        EsTransmitterJni.setDevice(this);
        return true;
    }

    public abstract void disconnect();

    public abstract int sendApdu(byte[] sendApdu, int sendLength, byte[] receivedResponse, int[] receivedLength);

    /**
     * 16 for the BLE communicator.
     */
    public abstract int getCommunicatorType();
}
