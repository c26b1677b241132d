/*
 * Declares the asynchronous wallet operations and the status codes they report: each outcome
 * arrives through OnResponseListener.response as an ERROR_* value plus a result.
 */
package com.mividex.eshdwallet;

import android.bluetooth.BluetoothDevice;

/**
 * 功能：封装对EsCC的操作的接口
 */

public interface IEsHDWallet {
    /**
     * Status values passed as the first argument of response. In EsHDWallet, unmatched device
     * codes become ERROR_UNKNOWN.
     */
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_NO_DEVICE = 1;
    public static final int ERROR_CONNECT_FAILED = 2;
    public static final int ERROR_INVALID_PARAM = 3;
    public static final int ERROR_OPERATION_FAILED = 4;
    public static final int ERROR_OPERATION_TIMEOUT = 5;
    public static final int ERROR_INVALID_PIN = 6;
    public static final int ERROR_PIN_LOCK = 7;
    public static final int ERROR_INVALID_SIGN_MESSAGE = 8;
    public static final int ERROR_UNKNOWN = 9;

    void connect(String sn, OnResponseListener<Boolean> responseListener);

    void connect(BluetoothDevice bluetoothDevice, byte [] scanRecord,
                 OnResponseListener<Boolean> responseListener);

    void disconnect();

    void exportPublicKey(String keyPath, int pubKeyFormat, OnResponseListener<EsData> responseListener);

    void signData(String message, String mainKeyPath, String changeKeyPath,
                  OnResponseListener<EsData> responseListener);

    void verifyPin(OnResponseListener<Boolean> responseListener);

    void changePin(OnResponseListener<Boolean> responseListener);

    /**
     * In EsHDWallet this is always called on the main thread, after the queued work has finished.
     */
    public static interface OnResponseListener<T> {
        void response(int status, T result);
    }
}
