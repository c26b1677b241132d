/*
 * Wraps the key's returned bytes; getData returns the very array the constructor got, not a copy.
 */
package com.mividex.eshdwallet;

/**
 * Bytes that the key returned: a public key, or a signature.
 */
public class EsData {

    private final byte[] mData;

    public EsData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
