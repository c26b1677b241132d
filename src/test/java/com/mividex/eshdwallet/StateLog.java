/*
 * Implements IEsDeviceState by appending one string per callback to events, with the pairing
 * number or message after a space. Tests compare the exact order of what the wallet reported and
 * clear the list between steps.
 */
package com.mividex.eshdwallet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the wallet's state callbacks, one line each. */
class StateLog implements IEsDeviceState {

    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void connected() {
        events.add("connected");
    }

    @Override
    public void disConnected() {
        events.add("disConnected");
    }

    @Override
    public void authenticating(String pairingNumber) {
        events.add("authenticating " + pairingNumber);
    }

    @Override
    public void authenticated() {
        events.add("authenticated");
    }

    @Override
    public void connectFailed(String msg) {
        events.add("connectFailed " + msg);
    }
}
