/*
 * Checks that BluetoothProtocol drops corrupted frames from the key and still completes an APDU
 * exchange. The phone side reads from phoneIn and writes to toKey. A KeyLink built on a KeyApplet
 * reads the phone's frames from keyIn and passes each answer frame to a lambda, which writes it
 * into the phone's pipe. A background thread calls SerialProcessProtocolData in a loop, so
 * incoming bytes keep being parsed while sendApdu waits on the test thread. OnConnect runs before
 * that thread starts.
 */
package com.mividex.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mividex.driver.bluetooth.BluetoothProtocol;
import com.mividex.keystub.KeyApplet;
import com.mividex.keystub.KeyLink;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothProtocolTest {

    private static final byte[] VERIFY_PIN = {(byte) 0x80, 0x20, 0x00, 0x00};

    /**
     * The key's first frame comes three times: with a wrong CRC, with a wrong length complement
     * (CRC right), then whole. The two bad copies carry status 0, which would end the exchange
     * if the phone took them.
     */
    @Test
    public void ignoresFramesWithAWrongCrcOrLengthComplement() throws Exception {
        PipedOutputStream toKey = new PipedOutputStream();
        PipedInputStream keyIn = new PipedInputStream(toKey);
        PipedOutputStream toPhone = new PipedOutputStream();
        PipedInputStream phoneIn = new PipedInputStream(toPhone);

        // A one-element array lets the lambda clear the flag, so only the first answer frame gets
        // the two corrupted copies ahead of it.
        boolean[] first = {true};
        KeyLink key = new KeyLink(new KeyApplet(), frame -> {
            if (first[0]) {
                first[0] = false;
                byte[] bad = frame.clone();
                bad[7] = 0;  // status 0, CRC left as it was
                toPhone.write(bad);
                // Rebuilds a frame around the zeroed payload with KeyLink.frame. It flips the low
                // bit of byte 5 and recomputes the CRC over bytes 2 up to the last two, writing it
                // high byte first. That leaves only the length complement wrong.
                byte[] wrongComplement = KeyLink.frame(frame[6] & 0xFF, Arrays.copyOfRange(bad, 7, bad.length - 2));
                wrongComplement[5] ^= 0x01;
                int crc = KeyLink.crc16(wrongComplement, 2, wrongComplement.length - 4);
                wrongComplement[wrongComplement.length - 2] = (byte) (crc >> 8);
                wrongComplement[wrongComplement.length - 1] = (byte) crc;
                toPhone.write(wrongComplement);
            }
            toPhone.write(frame);
            toPhone.flush();
        }, () -> { });
        key.pump(keyIn);

        BluetoothProtocol phone = new BluetoothProtocol(phoneIn, toKey);
        phone.OnConnect();
        Thread reader = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    phone.SerialProcessProtocolData();
                }
            } catch (IOException e) {
                // the key side closed
            }
        });
        reader.start();

        byte[] answer = new byte[16];
        int[] answerLen = {answer.length};
        assertEquals(0, phone.sendApdu(VERIFY_PIN, VERIFY_PIN.length, answer, answerLen));
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOf(answer, answerLen[0]));
        // an answer longer than the caller's buffer is refused, not copied past its end
        byte[] small = new byte[1];
        // The answer 90 00 takes two bytes and small holds one, so this error code is expected
        // instead of a copy.
        assertEquals(0xE0601503, phone.sendApdu(VERIFY_PIN, VERIFY_PIN.length, small, new int[]{small.length}));
        key.close();
        reader.interrupt();
    }
}
