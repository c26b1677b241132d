/*
 * STAND-IN for the hardware key: the key's side of the serial frame protocol
 * FF AA LH LL ~LH ~LL OP DATA CRCH CRCL that carries APDUs over BLE and RFCOMM. It answers
 * status requests, acks each APDU, runs it on a KeyApplet and hands the answer back, short ones
 * at once (OP_SHORT_RESPOND), longer ones in the chunks the phone asks for.
 */
package com.mividex.keystub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class KeyLink {

    /** Where the key's frames go. */
    public interface Sink {
        void send(byte[] frame) throws IOException;
    }

    static final int OP_SEND_APDU = 0x00;
    static final int OP_REQUEST_STATUS = 0x01;
    static final int OP_REQUEST_RESPOND = 0x02;
    static final int OP_SEND_APDU2 = 0x08;
    static final int OP_ACK = 0x80;
    static final int OP_STATUS = 0x83;
    static final int OP_SHORT_RESPOND = 0x84;
    static final int OP_RESPOND = 0x85;

    static final int STATUS_RECVING = 1;
    static final int STATUS_RESPOND = 3;

    private static final int CLOSE_CMD = 0xA8;
    private static final int SHORT_RESPOND_MAX = 16;

    private final KeyApplet mApplet;
    private final Sink mSink;
    private final Runnable mOnDrop;
    private final BlockingQueue<byte[]> mIncoming = new LinkedBlockingQueue<byte[]>();
    private final Thread mThread;
    private volatile boolean mClosed = false;

    private byte[] mBuffer = new byte[0];
    private int mStatus = STATUS_RECVING;
    private int mLastOp = 0xFF;
    private byte[] mAnswer = new byte[0];

    /**
     * @param onDrop run when the key drops the link on the close command (A8)
     */
    public KeyLink(KeyApplet applet, Sink sink, Runnable onDrop) {
        mApplet = applet;
        mSink = sink;
        mOnDrop = onDrop;
        mThread = new Thread(this::run, "key_link");
        mThread.start();
    }

    /** Bytes from the phone, in any pieces. */
    public void receive(byte[] data) {
        if (!mClosed) {
            mIncoming.add(data.clone());
        }
    }

    /** Reads the phone's bytes from a stream until the link closes. */
    public void pump(final InputStream fromPhone) {
        new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!mClosed) {
                try {
                    int n = fromPhone.read(buf);
                    if (n < 0) {
                        close();
                    } else {
                        receive(Arrays.copyOf(buf, n));
                    }
                } catch (IOException e) {
                    // a piped stream whose last writer thread ended; the next write revives it
                    pause();
                }
            }
        }, "key_pump").start();
    }

    public void close() {
        mClosed = true;
        mThread.interrupt();
    }

    public boolean isClosed() {
        return mClosed;
    }

    private void run() {
        try {
            while (!mClosed) {
                byte[] data = mIncoming.take();
                byte[] joined = Arrays.copyOf(mBuffer, mBuffer.length + data.length);
                System.arraycopy(data, 0, joined, mBuffer.length, data.length);
                mBuffer = parse(joined);
            }
        } catch (InterruptedException | IOException e) {
            mClosed = true;
        }
    }

    /** Handles each whole frame in buf and returns what is left of it. */
    private byte[] parse(byte[] buf) throws IOException {
        int i = 0;
        while (!mClosed && buf.length - i >= 9) {
            if ((buf[i] & 0xFF) != 0xFF || (buf[i + 1] & 0xFF) != 0xAA
                    || (buf[i + 2] ^ buf[i + 4]) != (byte) 0xFF || (buf[i + 3] ^ buf[i + 5]) != (byte) 0xFF) {
                i++;
                continue;
            }
            int total = 6 + ((buf[i + 2] & 0xFF) << 8 | (buf[i + 3] & 0xFF));
            if (buf.length - i < total) {
                break;
            }
            if (crc16(buf, i + 2, total - 2) != 0) {
                i++;
                continue;
            }
            handle(buf[i + 6] & 0xFF, Arrays.copyOfRange(buf, i + 7, i + total - 2));
            i += total;
        }
        return Arrays.copyOfRange(buf, i, buf.length);
    }

    private void handle(int op, byte[] data) throws IOException {
        switch (op) {
            case OP_REQUEST_STATUS:
                sendStatus();
                break;
            case OP_SEND_APDU:
            case OP_SEND_APDU2:
                mSink.send(frame(OP_ACK, new byte[0]));
                // The same opcode again is the phone sending the last APDU again.
                if (op != mLastOp || mStatus != STATUS_RESPOND) {
                    boolean drop = data.length == 1 && (data[0] & 0xFF) == CLOSE_CMD;
                    mLastOp = op;
                    mAnswer = drop ? new byte[]{(byte) 0x90, 0x00} : mApplet.process(data);
                    mStatus = STATUS_RESPOND;
                    sendAnswer();
                    if (drop) {
                        mOnDrop.run();
                        close();
                    }
                } else {
                    sendAnswer();
                }
                break;
            case OP_REQUEST_RESPOND:
                if (data.length == 4) {
                    int off = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
                    int len = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
                    int end = Math.min(off + len, mAnswer.length);
                    mSink.send(frame(OP_RESPOND, Arrays.copyOfRange(mAnswer, Math.min(off, end), end)));
                }
                break;
            default:
                break;
        }
    }

    private void sendAnswer() throws IOException {
        if (mAnswer.length <= SHORT_RESPOND_MAX) {
            mSink.send(frame(OP_SHORT_RESPOND, mAnswer));
        } else {
            sendStatus();
        }
    }

    // status, answer length (2 bytes), opcode of the last APDU
    private void sendStatus() throws IOException {
        mSink.send(frame(OP_STATUS, new byte[]{(byte) mStatus, (byte) (mAnswer.length >> 8),
                (byte) mAnswer.length, (byte) mLastOp}));
    }

    /** One frame: FF AA LH LL ~LH ~LL OP DATA CRCH CRCL, the length counting OP, DATA and CRC. */
    public static byte[] frame(int op, byte[] data) {
        int len = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xAA);
        out.write(len >> 8);
        out.write(len);
        out.write(~(len >> 8));
        out.write(~len);
        out.write(op);
        out.write(data, 0, data.length);
        byte[] head = out.toByteArray();
        int crc = crc16(head, 2, head.length - 2);
        out.write(crc >> 8);
        out.write(crc);
        return out.toByteArray();
    }

    /** CRC-16, polynomial 0x8005, initial 0, most significant bit first; 0 over data and its CRC. */
    public static int crc16(byte[] data, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
