package com.mividex.driver.bluetooth.deprecated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mividex.driver.util.TimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Server-side serial link. It accepts one incoming connection, feeds the received bytes to the
 * protocol layer and reports the connection state through the callback.
 */
class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final boolean D = false;

    // Name for the SDP record when creating server socket
    private static final String NAME = "BluetoothChat";

    // Serial Port Profile UUID
    private static final UUID MY_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member fields

    private BluetoothSocket mmSocket;

    private InputStream mmInStream;

    private OutputStream mmOutStream;

    private final BluetoothAdapter mAdapter;

    private Handler mPollHandler = null;

    private ConnectedThread mConnectedThread = null;

    /**
     * The current connection state.
     */
    private int mState;

    private AcceptThread mAcceptThread = null;

    private HandlerThread mWorkThread = null;

    public BluetoothDevice mConnectDevice = null;


    // Message types sent from the BluetoothChatService Handler
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_WRITE = 3;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothChatService Handler
    static final String DEVICE_NAME = "device_name";
    static final String TOAST = "toast";

    // Constants that indicate the current connection state
    static final int STATE_NONE = 0;       // we're doing nothing
    static final int STATE_CONNECTFAILED = 1;   // now failed
    static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    static final int STATE_CONNECTED = 3;  // now connected to a remote device
    static final int STATE_LISTEN = 4;     // now listening for incoming connections


    /**
     * A Handler to send toast messages back to the UI
     */
    private Handler mHandler = null;

    BluetoothChatService(Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    synchronized void setState(int state) {

        mState = state;
    }

    /**
     * Return the current connection state. */
    synchronized int getState() {
        return mState;
    }

    BtConnectedCallBack btCallBack = null;

    synchronized void setCallBack(BtConnectedCallBack cb) {
        btCallBack = cb;
    }

    /**
     * Start the chat service. Specifically start AcceptThread to begin a
     * session in listening (server) mode. */
    synchronized void start() {


        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to listen on a BluetoothServerSocket
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }

        // connected and connectionLost post to this handler, so start must run before any
        // connection event.
        mPollHandler = new Handler(Looper.getMainLooper());
        setState(STATE_LISTEN);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Cancel the accept thread because we only want to connect to one device
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // Remember the connected device and notify the protocol layer
        mConnectDevice = device;
        esBluetoothProtocol.OnBlueToothConnect();

        // The state is set before the poll, which runs 500 ms later and reports true only if the
        // link is still connected.
        setState(STATE_CONNECTED);
        mPollHandler.postDelayed(mPollRunnable, 500);

    }

    /**
     * Stop all threads
     */
    synchronized void stop() {
        Log.d(TAG, "stop");

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        if (mPollHandler != null) {
            // Drops pending polls, so the callback is not invoked after stop.
            mPollHandler.removeCallbacksAndMessages(null);
        }
        setState(STATE_NONE);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     * @param nPos Offset of the first byte to write
     * @param nCount Number of bytes to write
     * @see ConnectedThread#write(byte[], int, int)
     */
    boolean write(byte[] out, int nPos, int nCount) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (mState != STATE_CONNECTED) return false;
            r = mConnectedThread;
        }
        // Perform the write unsynchronized
        return r.write(out, nPos, nCount);
    }

    /**
     * Indicate that the connection attempt failed and listen again
     */
    private synchronized void connectionFailed() {

        // Only the live accept thread listens again. One that stop(), start() or connected()
        // has cancelled ends here.
        if (mAcceptThread != Thread.currentThread()) {
            return;
        }
        setState(STATE_LISTEN);
        mAcceptThread = new AcceptThread();
        mAcceptThread.start();

    }

    /**
     * Indicate that the connection was lost, notify the protocol layer and
     * the callback, and listen again
     */
    private synchronized void connectionLost() {

        // After stop() the closed link is only reported to the protocol layer; no poll is posted
        // and nothing listens again.
        if (mState == STATE_NONE) {
            esBluetoothProtocol.OnBlueToothDisconnect();
            return;
        }
        // The poll posted 500 ms later sees a state other than CONNECTED and reports false.
        setState(STATE_LISTEN);
        esBluetoothProtocol.OnBlueToothDisconnect();
        mPollHandler.postDelayed(mPollRunnable, 500);

        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    void SendMsg(String msgText) {
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(TOAST, msgText);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted
     * (or until cancelled).
     */
    private class AcceptThread extends Thread {
        // The local server socket
        BluetoothServerSocket tmp = null;
        BluetoothSocket socket = null;

        public AcceptThread() {
        }

        @Override
        public void run() {

            // Create a new listening server socket
            try {

                // 华硕和步步高设备在监听前先等待一段时间
                if (Build.MANUFACTURER.equals("asus") || Build.MANUFACTURER.equals("BBK")) {
                    // On these makers, waits 1500 ms before opening the server socket.
                    Thread.sleep(1500);
                }

                tmp = mAdapter.
                        listenUsingRfcommWithServiceRecord(NAME, MY_UUID);

                if (tmp != null) {
                    SendMsg("等待连入");

                    while (true) {
                        try {
                            // accept blocks. A null socket loops back to accept again. An
                            // exception restarts listening and ends this thread.
                            socket = tmp.accept();

                            Log.d("CONNECT", "accept");
                        } catch (Exception exception) {
                            SendMsg("连接失败");
                            cancel();
                            connectionFailed();
                            return;
                        }

                        if (socket != null) {
                            Log.d("CONNECT", "socket != null");
                            connected(socket, socket.getRemoteDevice());
                            tmp.close();
                            break;
                        } else {
                            Log.d("CONNECT", "socket == null");
                        }
                    }
                }

            } catch (Exception exception) {
                SendMsg("连接失败");
                if (tmp != null) {
                    try {
                        tmp.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                connectionFailed();
            }
        }

        public void cancel() {

            try {
                if (tmp != null)
                    tmp.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {

        /**
         * The streams are stored on the service and shared with write and the probe thread. If
         * getting a stream fails, it stays null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;

        }

        @Override
        public void run() {
            Log.d("CONNECT", Build.MANUFACTURER);

            // The stream probe runs on every maker except these two.
            if (!Build.MANUFACTURER.equals("samsung") && !Build.MANUFACTURER.equals("asus")) {
                new MyThread().start();
            }

            while (true) {
                try {
                    byte[] buffer = new byte[1024];

                    // Blocks until data arrives. Any exception, including the one from closing the
                    // socket, reports the loss and ends this loop.
                    int bytes = mmInStream.read(buffer);
                    esBluetoothProtocol.getInstance().SerialProcessProtocolData(buffer, 0, bytes);

                } catch (Exception exception) {
                    connectionLost();

                    break;
                }
            }
        }

        // Periodically probes the input stream and closes the socket once it fails
        class MyThread extends Thread {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        mmInStream.available();
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        try {
                            mmSocket.close();
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception e1) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        boolean write(byte[] buffer, int nPos, int nCount) {


            boolean bRet = false;

            try {

                String strMsg = String.format("Send %dB@%d:", nCount,
                        TimeUtil.GetTickCount());

                for (int i = 0; i < nCount; i++) {
                    strMsg += String.format("%02X", buffer[i + nPos]);
                }

                // On IOException the loss is reported and false is returned.
                mmOutStream.write(buffer, nPos, nCount);
                bRet = true;
            } catch (IOException e) {

                connectionLost();

            }

            return bRet;
        }

        public void cancel() {
            try {


                if (mmSocket != null) {
                    Log.d("CONNECT", "mmSocket close");
                    mmSocket.close();
                }

            } catch (Exception e) {
            }
        }
    }


    /**
     * Runs on the main looper and reports true only when the state is CONNECTED at run time.
     */
    private Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("CONNECT", "runnable");

            if (btCallBack != null) {
                if (mState == STATE_CONNECTED) {
                    btCallBack.btCallBack(true);
                } else {
                    btCallBack.btCallBack(false);
                }
            }
        }
    };
}
