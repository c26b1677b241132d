/*
 * Connects a classic Bluetooth device by registering driverListener with the object from
 * getCommunicator(), starting a connection for the device address and blocking on connectionLock.
 * The callbacks ignore other addresses. On a match, OnConnected runs doAuth on a new thread and
 * sets state 2 or 0, while OnConnectLost and OnConnectFailed set 0; each releases the lock.
 * getCommunicator() is called afresh on every use.
 */
package com.mividex.transmit;

import com.mividex.driver.b.a.a;
import com.mividex.driver.b.a.f;
import com.mividex.transmit.util.LibUtil;
import com.mividex.transmit.util.LogUtil;

/**
 * implement of EsBluetoothDevice, for Bluetooth Classic interface
 */
class EsBluetoothClassicDevice extends EsBluetoothDevice {

    private static final String TAG = EsBluetoothClassicDevice.class.getSimpleName();

    /**
     * control the thread when connect or disconnect
     */
    private final EsLock connectionLock = new EsLock();

    /**
     * listen for bluetooth connection status
     */
    private final f driverListener = new f() {

        @Override
        public void OnConnected(String mac) {

            // Events for other device addresses are ignored, so they never release this device's
            // lock.
            if (mac.equals(getDeviceInfo().getAddress())) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (doAuth()) {
                            LogUtil.i(TAG, "***~~~ classic connect auth success setState:2");
                            setState(2);
                            // Unlocking before disconnect lets the waiting connect return and
                            // release the monitor that the synchronized disconnect needs.
                            connectionLock.unlock();
                        } else {
                            LogUtil.i(TAG, "***~~~ classic connect auth fail setState:0");
                            setState(0);
                            connectionLock.unlock();
                            disconnect();
                        }
                    }
                }).start();
            }
        }

        @Override
        public void OnConnectLost(String mac) {

            if (mac.equals(getDeviceInfo().getAddress())) {
                LogUtil.i(TAG, "***~~~ classic connect lost setState:0");
                setState(0);
                connectionLock.unlock();
            }
        }

        @Override
        public void OnConnectFailed(String mac) {

            if (mac.equals(getDeviceInfo().getAddress())) {
                LogUtil.i(TAG, "***~~~ classic connect fail setState:0");
                setState(0);
                connectionLock.unlock();
            }
        }
    };

    EsBluetoothClassicDevice(EsDeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public synchronized boolean connect() {
        super.connect();

        // A null address fails before the listener is registered or any connection starts.
        if (getDeviceInfo().address == null) {
			setState(0);
			return false;
		}
		// Registered before the connection attempt so that callbacks from that attempt reach this
		// listener.
		getCommunicator().a(driverListener);
        LogUtil.i(TAG, "***~~~ classic connecting setState:1");

        LogUtil.i(TAG, "device address:" + getDeviceInfo().getAddress());
        setState(1);
        LogUtil.d(TAG, "start connect");

        // connection type 3 connects without encryption
        boolean encrypted = true;
        if (getDeviceInfo().connectionType == 3) {
            encrypted = false;
        }
        getCommunicator().a(getDeviceInfo().getAddress(), encrypted);

        // Unlike the LE path, this always waits, so a callback must arrive and unlock for connect
        // to return.
        connectionLock.lock();
        if (getState() == 2) {
            return true;
        }

        return false;
    }

    @Override
    public synchronized void disconnect() {
        getCommunicator().a();

        LogUtil.i(TAG, "***~~~ classic invoke disconnect setState:0");
        // The state is set to 0 here directly rather than waiting for a callback.
        setState(0);
    }

    @Override
    public synchronized int sendApdu(byte[] sendApdu, int sendLength, byte[] receivedResponse, int[] receivedLength) {
        return getCommunicator().a(sendApdu, sendLength, receivedResponse, receivedLength);
    }

    protected a getCommunicator() {

        return a.a(LibUtil.getApplicationContext());
    }

    @Override
    public int getCommunicatorType() {
        return 8;
    }
}
