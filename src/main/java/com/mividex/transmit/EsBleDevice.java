/*
 * Connects to a Bluetooth LE key device and blocks the caller of connect until a driver callback
 * settles the outcome. connect sets state 1 and asks EsBleManger to connect with a 20 s timeout.
 * On connect, the callback stores the communicator and hands it to BleApduChannel. A new thread
 * then runs doAuth and, unless EsTransmitterConfig.onlyDriverConnect is set, a JNI handshake,
 * setting state 2 or 0 and releasing connectionLock. The disconnect callback also sets 0 and
 * releases the lock.
 */
package com.mividex.transmit;

import com.mividex.driver.ble.BleApduChannel;
import com.mividex.driver.ble.BluetoothLeClass;
import com.mividex.driver.ble.EsBleManger;
import com.mividex.driver.ble.ISerialKeyPdd;
import com.mividex.transmit.config.EsBleConfig;
import com.mividex.transmit.config.EsTransmitterConfig;
import com.mividex.transmit.util.LibUtil;
import com.mividex.transmit.util.LogUtil;

/**
 * implement of EsBluetoothDevice, for Bluetooth Le interface
 */
class EsBleDevice extends EsBluetoothDevice {

    private static final String TAG = EsBleDevice.class.getSimpleName();

    /**
     * How long the driver may take to connect before it reports a disconnect.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;

    /**
     * Stays null until the first onConnect, so disconnect and the version, key type and bond
     * queries do nothing or return defaults before then.
     */
    private ISerialKeyPdd mBleComm = null;

    /**
     * control the thread when connect or disconnect
     */
    private final EsLock connectionLock = new EsLock();

    /**
     * setBleParam only starts a thread, so construction returns before the default BLE parameters
     * are applied.
     */
    public EsBleDevice(EsDeviceInfo deviceInfo) {
        super(deviceInfo);
        setBleParam();
    }

    @Override
    public synchronized int sendApdu(byte[] sendApdu, int sendLength, byte[] receivedResponse, int[] receivedLength) {
        // Goes through the static BleApduChannel rather than mBleComm, so it uses whichever
        // communicator onConnect last passed to setSerialKeyPdd.
        return BleApduChannel.sendApdu(sendApdu, sendLength, receivedResponse, receivedLength);
    }

    private void setBleParam() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                EsBleConfig bleParam = EsBleConfig.getInstance(LibUtil.getApplicationContext());
                bleParam.setDefaultParam();
            }
        }).start();
    }

    @Override
    public synchronized boolean connect() {
        super.connect();

        LogUtil.i(this.getClass().getSimpleName(), "** le connect start, address: " + getDeviceInfo().address);
        // A null address fails at once without calling the driver or waiting on the lock.
        if (getDeviceInfo().address == null) {
            LogUtil.i(TAG, "** le connect fail for empty address");
            setState(0);
            return false;
        }
        LogUtil.i(TAG, "***~~~ le conncting setState:1");
        setState(1);

        // The returned flag decides whether connect waits; when it is false, connect returns
        // straight away based on the current state.
        boolean needLoack = EsBleManger.getInstance(LibUtil.getApplicationContext()).connectDevice(getDeviceInfo().getAddress(), CONNECT_TIMEOUT_MS, new BluetoothLeClass.OnConnectListener() {

            @Override
            public void onConnect(ISerialKeyPdd communicator, String mac) {
                LogUtil.i(TAG, "connected");

                mBleComm = communicator;

                byte paringOperation = mBleComm.GetPairingOperation();
                LogUtil.i(TAG,"GetPairingOperation() bond status: "+paringOperation);
                // Set before authentication starts, so sendApdu reaches this communicator from
                // here on.
                BleApduChannel.setSerialKeyPdd(communicator);
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        if (doAuth()) {
                            int ret = 0;//success
                            // With onlyDriverConnect set, the handshake is skipped and ret stays
                            // 0, so a passed doAuth alone gives state 2.
                            if(!EsTransmitterConfig.onlyDriverConnect) {
                                ret = EsTransmitterJni.doHandshake();
                            }

                            if (ret == 0) {
                                LogUtil.i(TAG, "***~~~ le connect success setState:2");
                                setState(2);
                                // Unlocking before any disconnect lets the blocked connect return
                                // and release this object's monitor, which the synchronized
                                // disconnect needs.
                                connectionLock.unlock();
                            } else {
                                LogUtil.i(TAG, "***~~~ le connect handshake fail setState:0");
                                setState(0);
                                connectionLock.unlock();
                                disconnect();
                            }
                        } else {
                            LogUtil.i(TAG, "***~~~ le connect auth fail setState:0");

                            setState(0);
                            connectionLock.unlock();
                            disconnect();
                        }
                    }
                }).start();
            }
        }, new BluetoothLeClass.OnDisconnectListener() {

            @Override
            public void onDisconnect(ISerialKeyPdd communicator, String mac, int status) {

                LogUtil.i(TAG, "disconnected");
                LogUtil.i(TAG, "***~~~ le disconnect setState:0");

                // Per CONNECT_TIMEOUT_MS, this also fires when the connect times out, which is
                // what releases a caller still waiting in connect.
                setState(0);
                connectionLock.unlock();
            }
        });
        if (needLoack) {
            LogUtil.i(TAG, "connectionLock.lock()");
            connectionLock.lock();
        }

        LogUtil.i(TAG, "connection will return");
        // The result is read from the state the callbacks set while this thread was blocked, so
        // only state 2 counts as success.
        if (getState() == 2) {
            return true;
        }

        return false;
    }

    @Override
    public synchronized void disconnect() {
        // Only asks the driver to disconnect; the state changes to 0 when onDisconnect arrives.
        if (mBleComm != null) {
            LogUtil.i(TAG, "mBleComm.Disconnect()");
            mBleComm.Disconnect();
        }
    }

    public String getFirmwareVersion() {
        if (mBleComm != null) {
            return mBleComm.getFirmwareVersion();
        }
        return null;
    }

    public String getSoftwareVersion() {
        if (mBleComm != null) {
            return mBleComm.getSoftwareVersion();
        }
        return null;

    }

    /**
     * Returns 0 when no communicator has connected yet.
     */
    public int getKeyType() {
        if (mBleComm != null) {
            return mBleComm.GetKeyTye();
        }
        return 0;
    }

    @Override
    public int getCommunicatorType() {
        return 16;
    }

    /**
     * Reports the same pairing value that onConnect logs, or 0 before a connection.
     */
    protected int getBondStatus() {
        if (mBleComm != null) {
            return mBleComm.GetPairingOperation();
        }
        return 0;
    }
}
