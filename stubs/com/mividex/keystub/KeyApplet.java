/*
 * STAND-IN for the hardware key (not the real firmware): runs the wallet's APDUs for the tests and
 * the example. A public key is a plain hash of a fixed seed and the path, not real EC, and a
 * signature is an HMAC of the paths and the message. What the user does at the key (the PIN
 * typed, confirm or refuse) is set by the caller.
 */
package com.mividex.keystub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyApplet {

    static final int SW_OK = 0x9000;
    static final int SW_WRONG_LENGTH = 0x6700;
    static final int SW_LOCKED = 0x6983;
    static final int SW_BAD_DATA = 0x6A80;
    static final int SW_BAD_INS = 0x6D00;
    static final int SW_BAD_CLA = 0x6E00;
    static final int SW_CANNOT_SHOW = 0x6FEB;
    static final int SW_REFUSED = 0x6FF8;

    public static final int MAX_TRIES = 3;

    private static final byte[] SEED = "stand-in key seed, not a secret".getBytes(StandardCharsets.US_ASCII);

    private String mPin = "123456";
    private int mTriesLeft = MAX_TRIES;

    // the user at the key
    private volatile String mTypedPin = "123456";
    private volatile String mNewPin = null;
    private volatile boolean mConfirm = true;

    private volatile String mShownPairingNumber = null;

    /** The PIN the user types on the key, and for CHANGE PIN the new one. */
    public void userTypes(String pin, String newPin) {
        mTypedPin = pin;
        mNewPin = newPin;
    }

    /** Whether the user confirms (true) or refuses what the key shows. */
    public void userConfirms(boolean confirm) {
        mConfirm = confirm;
    }

    /** The pairing number of the last AUTH, as the key showed it. */
    public String shownPairingNumber() {
        return mShownPairingNumber;
    }

    public synchronized String pin() {
        return mPin;
    }

    /** Runs one APDU and returns the answer with its status word. */
    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length == 1 && (apdu[0] & 0xFF) == 0xA4) {
            return sw(SW_OK);  // reset
        }
        if (apdu.length < 4) {
            return sw(SW_WRONG_LENGTH);
        }
        if ((apdu[0] & 0xFF) != 0x80) {
            return sw(SW_BAD_CLA);
        }
        switch (apdu[1]) {
            case 0x10:
                return auth(shortData(apdu));
            case 0x20:
                return sw(verifyPin());
            case 0x24:
                int status = verifyPin();
                if (status == SW_OK) {
                    mPin = mNewPin;
                }
                return sw(status);
            case 0x30:
                return exportPublicKey(apdu[2], shortData(apdu));
            case 0x40:
                return sign(apdu);
            default:
                return sw(SW_BAD_INS);
        }
    }

    private byte[] auth(byte[] number) {
        if (number == null) {
            return sw(SW_WRONG_LENGTH);
        }
        mShownPairingNumber = new String(number, StandardCharsets.US_ASCII);
        return sw(mConfirm ? SW_OK : SW_REFUSED);
    }

    /** 90 00; 63 Cx, wrong with x tries left; 69 83, locked. */
    private int verifyPin() {
        if (mTriesLeft == 0) {
            return SW_LOCKED;
        }
        if (mPin.equals(mTypedPin)) {
            mTriesLeft = MAX_TRIES;
            return SW_OK;
        }
        mTriesLeft--;
        return 0x63C0 | mTriesLeft;
    }

    private byte[] exportPublicKey(int format, byte[] path) {
        if (path == null || pathLength(path, 0) != path.length || (format != 0 && format != 1)) {
            return sw(SW_BAD_DATA);
        }
        return withSw(publicKey(path, format), SW_OK);
    }

    private byte[] sign(byte[] apdu) {
        if (apdu.length < 7 || apdu[4] != 0 || ((apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF)) != apdu.length - 7) {
            return sw(SW_WRONG_LENGTH);
        }
        byte[] data = Arrays.copyOfRange(apdu, 7, apdu.length);
        int mainLen = pathLength(data, 0);
        int changeLen = mainLen < 0 ? -1 : pathLength(data, mainLen);
        if (mainLen <= 1 || changeLen < 0 || mainLen + changeLen >= data.length) {
            return sw(SW_BAD_DATA);
        }
        for (int i = mainLen + changeLen; i < data.length; i++) {
            if (data[i] < 0x20 || data[i] > 0x7E) {
                return sw(SW_CANNOT_SHOW);
            }
        }
        if (!mConfirm) {
            return sw(SW_REFUSED);
        }
        return withSw(hmac(data), SW_OK);
    }

    /** The encoded path at off (n, then n indexes of 4 bytes): its length, or -1. */
    private static int pathLength(byte[] data, int off) {
        if (off >= data.length) {
            return -1;
        }
        int len = 1 + 4 * (data[off] & 0xFF);
        return off + len <= data.length ? len : -1;
    }

    private static byte[] shortData(byte[] apdu) {
        if (apdu.length < 5 || (apdu[4] & 0xFF) != apdu.length - 5) {
            return null;
        }
        return Arrays.copyOfRange(apdu, 5, apdu.length);
    }

    /** format 0: 02 or 03, then x (33 bytes); format 1: 04, x, y (65 bytes). */
    private static byte[] publicKey(byte[] path, int format) {
        byte[] x = sha256(SEED, path);
        byte[] y = sha256(x);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (format == 0) {
            out.write(0x02 | (y[31] & 1));
            out.write(x, 0, x.length);
        } else {
            out.write(0x04);
            out.write(x, 0, x.length);
            out.write(y, 0, y.length);
        }
        return out.toByteArray();
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * HmacSHA256 keyed with SEED is a MAC that anyone holding SEED can recompute. Unlike a real
     * signature, it cannot be checked against the exported public key.
     */
    private static byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SEED, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] withSw(byte[] data, int sw) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) (sw >> 8);
        out[data.length + 1] = (byte) sw;
        return out;
    }

    /** The key path text m/44'/0'/0'/0/0 encoded as the wallet sends it; "" gives n = 0. */
    public static byte[] encodePath(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] parts = text.isEmpty() ? new String[]{"m"} : text.split("/");
        out.write(parts.length - 1);
        for (int i = 1; i < parts.length; i++) {
            boolean hardened = parts[i].endsWith("'") || parts[i].endsWith("h");
            long index = Long.parseLong(hardened ? parts[i].substring(0, parts[i].length() - 1) : parts[i]);
            index |= hardened ? 0x80000000L : 0;
            for (int shift = 24; shift >= 0; shift -= 8) {
                out.write((int) (index >> shift));
            }
        }
        return out.toByteArray();
    }

    /** The key that EXPORT PUBLIC KEY gives for this path text. */
    public static byte[] expectedPublicKey(String path, int format) {
        return publicKey(encodePath(path), format);
    }

    /** The signature that SIGN gives for these paths and this message. */
    public static byte[] expectedSignature(String mainPath, String changePath, String message) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(encodePath(mainPath));
        data.writeBytes(encodePath(changePath));
        data.writeBytes(message.getBytes(StandardCharsets.UTF_8));
        return hmac(data.toByteArray());
    }
}
