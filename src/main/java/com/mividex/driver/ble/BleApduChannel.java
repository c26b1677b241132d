/*
 * Bridges one key connection, seen through ISerialKeyPdd, to the frame protocol of
 * BluetoothProtocol and sends APDUs through it. setSerialKeyPdd wraps the connection in a blocking
 * InputStream that polls GetRecvData and an OutputStream that calls SendData, publishes the
 * resulting protocol in a static field and starts a reader thread that keeps the protocol
 * processing incoming data until the link reports disconnect or error. sendApdu runs each APDU
 * through whichever protocol was published last. Both methods are static synchronized on the
 * class, so a new link cannot be installed while an APDU is in flight.
 */
package com.mividex.driver.ble;

import com.mividex.driver.bluetooth.BluetoothProtocol;
import com.mividex.driver.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Carries APDUs to the key over the BLE link with the same frame protocol as the RFCOMM link:
 * frames go out through SendData, and one reader thread a link feeds GetRecvData into the
 * protocol until the link ends.
 */
public class BleApduChannel {

    private static final String TAG = BleApduChannel.class.getSimpleName();

    /**
     * Null until the first setSerialKeyPdd; each later call replaces it, and the old link's reader
     * thread keeps running until that link ends.
     */
    private static BluetoothProtocol sProtocol = null;

    /**
     * One answer buffer shared by every sendApdu; the class lock keeps two calls from using it at
     * once.
     */
    private static byte[] sApduOutBuf = new byte[8192];
    /**
     * In and out length for sProtocol.sendApdu: the capacity going in, the answer length coming
     * out.
     */
    private static int[] sApduOutBufLen = new int[1];

    /**
     * Makes this link the one that sendApdu talks through.
     */
    public static synchronized void setSerialKeyPdd(final ISerialKeyPdd serialPdd) {
        final BluetoothProtocol protocol = new BluetoothProtocol(new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                // Masks to 0..255 so that a byte 0xFF is not mistaken for the end-of-stream value
                // -1.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            // Waits for bytes from the key; -1 once the link is gone.
            @Override
            public int read(byte[] b, int off, int len) {
                // Reads straight into b when the whole array is asked for; otherwise into a buffer
                // of len bytes that is then copied to b at off, e.g. off 4 and len 8 fill
                // b[4..11].
                byte[] buf = (off == 0 && len == b.length) ? b : new byte[len];
                while (true) {
                    int n = serialPdd.GetRecvData(buf);
                    if (n > 0) {
                        if (buf != b) {
                            System.arraycopy(buf, 0, b, off, n);
                        }
                        return n;
                    }
                    if (serialPdd.IsDisconnectOrError()) {
                        return -1;
                    }
                    try {
                        // Polls every 2 ms while the link is up and no data is waiting.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
            }
        }, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // SendData sends the first len bytes and splits them into parts itself.
                byte[] data = off == 0 ? b : Arrays.copyOfRange(b, off, off + len);
                // A false return becomes an IOException for the protocol to handle.
                if (!serialPdd.SendData(data, len)) {
                    throw new IOException("send failed");
                }
            }
        });
        protocol.OnConnect();
        sProtocol = protocol;

        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "reader start, id " + serialPdd.GetConnectID());
                try {
                    // Loops until the link reports disconnect or error, or until an IOException
                    // breaks out of the try.
                    while (!serialPdd.IsDisconnectOrError()) {
                        protocol.SerialProcessProtocolData();
                    }
                } catch (IOException e) {
                    LogUtil.e(TAG, "", e);
                }
                // Ends an exchange that still waits on this link.
                protocol.OnDisconnect();
                LogUtil.d(TAG, "reader quit");
            }
        }, "ble_apdu_reader");
        reader.start();
    }

    /**
     * Sends one APDU and copies the answer into receivedResponse when it fits, as
     * BluetoothService's sender does.
     *
     * @return 0 on success, else the protocol's error code
     */
    public static synchronized int sendApdu(byte[] sendApdu, int sendLength, byte[] receivedResponse, int[] receivedLength) {
        if (sProtocol == null) {
            return 0xE0601701;
        }
        // Reset on every call, since the previous call left the answer length here.
        sApduOutBufLen[0] = sApduOutBuf.length;
        int nRet = sProtocol.sendApdu(sendApdu, sendLength, sApduOutBuf, sApduOutBufLen);
        // With no receivedResponse the answer is dropped and only the code is returned.
        if (nRet != 0 || receivedResponse == null) {
            return nRet;
        }
        // An answer larger than receivedResponse returns this code and copies nothing.
        if (receivedResponse.length < sApduOutBufLen[0]) {
            return 0xE0601503;
        }
        System.arraycopy(sApduOutBuf, 0, receivedResponse, 0, sApduOutBufLen[0]);
        receivedLength[0] = sApduOutBufLen[0];
        return 0;
    }
}
