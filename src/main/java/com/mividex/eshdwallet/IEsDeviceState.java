/*
 * Callbacks that EsHDWallet drives as a key connects, pairs, authenticates and disconnects, or
 * fails to connect with a message.
 */
package com.mividex.eshdwallet;

/**
 * The key's state, as EsHDWallet reports it. Called on the thread that changed the state, not on
 * the main thread.
 */
public interface IEsDeviceState {

    void connected();

    void disConnected();

    /**
     * The key shows pairingNumber and waits for the user to confirm that it is the same.
     */
    void authenticating(String pairingNumber);

    void authenticated();

    void connectFailed(String msg);
}
