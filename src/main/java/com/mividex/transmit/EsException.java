/*
 * Carries an int error code and shows it as eight upper-case hex digits, e.g. 0xE0616A82 as
 * "0xE0616A82".
 */
package com.mividex.transmit;

/**
 * An error code of the transmit layer or of the key, 0xE06xxxxx.
 */
public class EsException extends Exception {

    private final int mInnerErrorCode;

    public EsException(int innerErrorCode) {
        super(String.format("0x%08X", innerErrorCode));
        mInnerErrorCode = innerErrorCode;
    }

    public int getInnerErrorCode() {
        return mInnerErrorCode;
    }
}
