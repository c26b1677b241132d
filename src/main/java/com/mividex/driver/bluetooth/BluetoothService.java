/*
 * Runs an RFCOMM server that accepts one Bluetooth client at a time and hands its socket to a
 * protocol loop. start and stop are posted to one worker HandlerThread, so they run in call order:
 * start creates a ServerThread only when none is alive, and stop interrupts it. The ServerThread
 * listens, accepts, closes the listener and starts a ProcessThread on the client socket. It then
 * polls that thread every second until it ends, and listens again. State changes reach the
 * StateListener through setState, and getApduSender returns the live ProcessThread or an empty
 * sender that returns a fixed error code.
 */
package com.mividex.driver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {
    // Debugging
    private static final String TAG = "BluetoothService";

    private static final String NAME = "BluetoothKey";
    /**
     * The well-known Serial Port Profile UUID, under which the service record is registered for
     * clients connecting by SPP.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Constants that indicate the current connection state
    static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_DISCONNECTED = 1;    // no connected, but service started
    static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    public static final int STATE_LISTEN = 4;     // now listening for incoming connections
    public static final int STATE_ERROR = 5;      // failed to open the server socket
    // Member fields
    private final BluetoothAdapter mAdapter;
    private volatile ServerThread mServerThread = null;
    private int mState;
    private StateListener mStateListener = null;
    /**
     * Used whenever no client is being served. It touches neither output array and returns the
     * same code that ProcessThread.transmit returns once its socket is closed.
     */
    private ApduSender mEmptySender = new ApduSender() {
        @Override
        public int transmit(byte[] ps1Send, int nSendLen, byte[] ps1Recv, int[] pnRecvLen) {
            LogUtil.d(TAG, "Empty ApduSender");
            return 0xE0601701;
        }
    };
    private Handler mWorkHandler = null;
    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "start");
            // A start while the server thread is still alive is ignored.
            if (mServerThread == null || !mServerThread.isAlive()) {
                mServerThread = new ServerThread();
                mServerThread.setPriority(Thread.MAX_PRIORITY);
                mServerThread.start();
            }
        }
    };
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "stop");
            // The thread ends asynchronously; it reports STATE_NONE itself when it exits, unless a
            // restart has replaced it by then.
            if (mServerThread != null && mServerThread.isAlive()) {
                mServerThread.interrupt();
            }
            mServerThread = null;
        }
    };

    public BluetoothService(BluetoothAdapter adapter) {
        mAdapter = adapter;
        mState = STATE_NONE;
        HandlerThread hThread = new HandlerThread("bluetooth_service_worker");
        hThread.setPriority(Thread.MAX_PRIORITY);
        hThread.start();
        mWorkHandler = new Handler(hThread.getLooper());
    }

    public int getState() {
        return mState;
    }

    public void setStateListener(StateListener listener) {
        mStateListener = listener;
    }

    public void start() {
        LogUtil.d(TAG, "post start");
        mWorkHandler.post(mStartRunnable);
    }

    public void stop() {
        LogUtil.d(TAG, "post stop");
        mWorkHandler.post(mStopRunnable);
    }

    /**
     * Both posts go to the same worker queue, so the stop runnable clears mServerThread before the
     * start runnable checks it. The start therefore creates a fresh ServerThread while the old one
     * may still be exiting.
     */
    public void restart() {
        LogUtil.d(TAG, "restart");
        stop();
        start();
    }

    /**
     * Reads mServerThread once into a local, so a concurrent stop that clears the field cannot
     * come between the null check and the call.
     */
    public ApduSender getApduSender() {
        ServerThread serverThread = mServerThread;
        if (serverThread != null)
            return serverThread.getApduSender();
        else
            return mEmptySender;
    }

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        // A server thread that a restart has replaced no longer reports; the new one's state stands.
        ServerThread serverThread = mServerThread;
        if (serverThread != null && serverThread != Thread.currentThread()) {
            return;
        }
        // Once stop has cleared mServerThread, the old thread's reports pass again, which is how
        // its final STATE_NONE arrives. The listener is called under this object's lock, on the
        // reporting thread.
        LogUtil.d(TAG, "setState() " + getStateName(mState) + " -> " + getStateName(state));
        mState = state;

        if (mStateListener != null) {
            mStateListener.onStateChanged(mState);
        }
    }

    /**
     * Values without a case, STATE_ERROR among them, are logged as NONE.
     */
    private String getStateName(int state) {
        switch (state) {
            case STATE_NONE:
                return "STATE_NONE";
            case STATE_LISTEN:
                return "STATE_LISTEN";
            case STATE_CONNECTING:
                return "STATE_CONNECTING";
            case STATE_CONNECTED:
                return "STATE_CONNECTED";
            case STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
        }
        return "NONE";
    }

    /**
     * In ProcessThread's version, transmit returns a status code; a response that fits is copied
     * into ps1Recv, with its length in pnRecvLen[0].
     */
    public interface ApduSender {
        int transmit(byte[] ps1Send, int nSendLen, byte[] ps1Recv, int[] pnRecvLen);
    }

    private class ServerThread extends Thread {
        private final String TAG = ServerThread.class.getSimpleName();
        private volatile BluetoothServerSocket serverSocket = null;
        private volatile ProcessThread mProcessThread;
        private volatile boolean isInterrupt = false;

        @Override
        public void run() {
            LogUtil.i(TAG, "ServerThread start");
            // For these two manufacturer strings, listening starts 1.5 s late. An interrupt during
            // that wait ends the thread with STATE_NONE before any socket is opened.
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase("asus") || android.os.Build.MANUFACTURER.equalsIgnoreCase("BBK")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    setState(STATE_NONE);
                    return;
                }
            }
            while (!isInterrupt) {
                try {
                    // The listener is opened lazily. It is cleared after each accepted client, so
                    // the next loop iteration opens a fresh one. Failing to open it reports
                    // STATE_ERROR and ends the thread.
                    if (serverSocket == null) {
                        serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    setState(STATE_ERROR);
                    return;
                }

                BluetoothSocket clientSocket = null;
                try {
                    setState(STATE_LISTEN);
                    // stop may have closed and cleared the listener since it was opened above.
                    BluetoothServerSocket listener = serverSocket;
                    if (listener == null) {
                        throw new IOException("server socket closed");
                    }
                    clientSocket = listener.accept();
                } catch (IOException e) {
                    // An accept failure reports STATE_NONE. If the listener is still set, accept
                    // is retried after 100 ms. If interrupt has cleared it, or the retry sleep is
                    // interrupted, the thread returns here and skips the final report below.
                    e.printStackTrace();
                    setState(STATE_NONE);
                    if (serverSocket != null) {
                        try {
                            sleep(100);
                            continue;
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    return;
                }

                // The listener is closed before the client is served, so no second client can
                // connect meanwhile.
                closeServerSocket();
                startProcessThread(clientSocket);
                setState(STATE_CONNECTED);
                //wait mProcessThread quit
                boolean isConnected = true;
                // Polls once a second, so the end of the process thread is noticed up to a second
                // late; an interrupt ends the wait at once.
                do {
                    try {
                        Thread.sleep(1000);
                        isConnected = mProcessThread != null && mProcessThread.isAlive();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isConnected = false;
                        break;
                    }
                } while (isConnected);
                // DISCONNECTED is reported before the process thread is stopped. The loop then
                // listens again unless isInterrupt has been set.
                setState(STATE_DISCONNECTED);
                stopProcessThread();
            }
            setState(STATE_NONE);
            LogUtil.i(TAG, "ServerThread quit");
        }

        @Override
        public void interrupt() {
            // Closing and clearing the listener makes a blocked accept throw, and with
            // serverSocket null the catch path returns instead of retrying. isInterrupt stops the
            // outer loop at its next check.
            isInterrupt = true;
            super.interrupt();
            LogUtil.i(TAG, "ServerThread interrupt");
            closeServerSocket();
        }

        public ApduSender getApduSender() {
            ProcessThread processThread = mProcessThread;
            if (processThread != null && processThread.isAlive())
                return processThread;
            else
                return mEmptySender;
        }

        /**
         * Synchronizes on the socket object itself. If close throws, the field keeps the socket.
         */
        private void closeServerSocket() {
            if (serverSocket != null) {
                synchronized (serverSocket) {
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                            serverSocket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Stops any previous process thread, then blocks until the new one's run has begun, so
         * getApduSender already sees it alive on return. The wait has no timeout.
         */
        private void startProcessThread(BluetoothSocket socket) {
            LogUtil.d(TAG, "startProcessThread begin");
            stopProcessThread();
            mProcessThread = new ProcessThread(socket);
            // Started under the lock, so its notifyAll cannot come before this wait.
            synchronized (mProcessThread) {
                mProcessThread.start();
                try {
                    mProcessThread.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.d(TAG, "startProcessThread end");
        }

        /**
         * Only a live thread is interrupted and cleared. A process thread that has already ended
         * stays referenced until the next startProcessThread replaces it.
         */
        private void stopProcessThread() {
            if (mProcessThread != null) {
                synchronized (mProcessThread) {
                    if (mProcessThread != null && mProcessThread.isAlive()) {
                        mProcessThread.interrupt();
                        mProcessThread = null;
                    }
                }
            }
        }
    }

    /**
     * Serves one client socket. run loops over the protocol's receive step, while transmit sends
     * APDUs through the same BluetoothProtocol on whichever thread calls it.
     */
    private static class ProcessThread extends Thread implements ApduSender {
        private volatile BluetoothSocket clientSocket;
        private InputStream inStream;
        private OutputStream outStream;
        private BluetoothProtocol bluetoothProtocol;
        private boolean isConnected = true;
        private volatile boolean isInterrupt = false;
        /**
         * Response staging buffer of 8192 bytes, reused by every transmit call. mApduOutBufLen
         * carries its capacity in and the response length out.
         */
        private byte[] mApduOutBuf = new byte[8192];
        private int[] mApduOutBufLen = new int[1];

        /**
         * Runs on the ServerThread before start, so the protocol's OnConnect happens ahead of run.
         */
        public ProcessThread(BluetoothSocket socket) {
            this.clientSocket = socket;
            try {
                inStream = socket.getInputStream();
                outStream = socket.getOutputStream();
                bluetoothProtocol = new BluetoothProtocol(inStream, outStream);
                bluetoothProtocol.OnConnect();
            } catch (IOException e) {
                e.printStackTrace();
                // Without streams there is nothing to serve: run ends at once and the socket is
                // closed.
                closeClientSocket();
                isInterrupt = true;
            }
        }

        @Override
        public void run() {
            LogUtil.d(TAG, "ProcessThread start");
            LogUtil.d(TAG, Build.MODEL);
            if (!android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")
                    && !android.os.Build.MANUFACTURER.equalsIgnoreCase("asus")
                    && !android.os.Build.MODEL.contains("2013023")) {
            }
            // Releases startProcessThread, which waits on this object.
            synchronized (this) {
                notifyAll();
            }
            // Any exception from a protocol step calls interrupt, which sends the one-byte frame,
            // closes the socket and ends this loop.
            while (!isInterrupt) {
                try {
                    bluetoothProtocol.SerialProcessProtocolData();
                } catch (Exception e) {
                    e.printStackTrace();
                    interrupt();
                }
            }
            LogUtil.d(TAG, "ProcessThread quit");
        }

        /**
         * The one-byte frame goes out first, while isConnected is still true. closeClientSocket
         * then clears isConnected, so later transmit calls return the error code without reaching
         * the protocol. OnDisconnect is called after the socket is closed.
         */
        @Override
        public void interrupt() {
            transmit(new byte[]{-88}, 1, null, null);
            isInterrupt = true;
            super.interrupt();
            closeClientSocket();
            bluetoothProtocol.OnDisconnect();
            LogUtil.d(TAG, "ProcessThread interrupt");
        }

        /**
         * Clears isConnected before closing, and nulls the field even if close throws, so a
         * repeated call does nothing beyond clearing the flag.
         */
        private void closeClientSocket() {
            isConnected = false;
            if (clientSocket != null) {
                synchronized (this) {
                    try {
                        if (clientSocket != null) {
                            clientSocket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        clientSocket = null;
                    }
                }
            }
        }

        @Override
        public int transmit(byte[] ps1Send, int nSendLen, byte[] ps1Recv, int[] pnRecvLen) {
            if (isConnected) {
                int nRet = 0;
                // The length is reset to full capacity before each call and read back as the
                // response length. Example: a 300-byte response with a 512-byte ps1Recv is copied,
                // and pnRecvLen[0] becomes 300. With a 256-byte ps1Recv nothing is copied,
                // pnRecvLen is left alone, and the fixed error code replaces the protocol's
                // result. A null ps1Recv discards the response.
                mApduOutBufLen[0] = mApduOutBuf.length;
                nRet = bluetoothProtocol.sendApdu(ps1Send, nSendLen, mApduOutBuf, mApduOutBufLen);
                if (ps1Recv != null && pnRecvLen != null && ps1Recv.length >= mApduOutBufLen[0]) {
                    pnRecvLen[0] = mApduOutBufLen[0];
                    System.arraycopy(mApduOutBuf, 0, ps1Recv, 0, mApduOutBufLen[0]);
                } else if (ps1Recv != null && ps1Recv.length < mApduOutBufLen[0]) {
                    nRet = 0xE0601503;
                }
                return nRet;
            } else {
                return 0xE0601701;
            }
        }

        private class WatchDogThread extends Thread {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    try {
                        inStream.available();
                        Thread.sleep(3000);
                    } catch (IOException e) {
                        e.printStackTrace();
                        closeClientSocket();
                        interrupt();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Called from setState on the server thread, while the service's lock is held.
     */
    public interface StateListener {
        void onStateChanged(int state);
    }
}
