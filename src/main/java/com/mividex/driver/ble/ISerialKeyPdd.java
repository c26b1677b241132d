/*
 * Operations on one key connection: link state, byte transfer in both directions, ending the link,
 * and the key's versions and type.
 */
package com.mividex.driver.ble;

/**
 * One connection to a key, as the driver hands it out in OnConnectListener.onConnect.
 */
public interface ISerialKeyPdd {

    long GetConnectID();

    byte GetPairingOperation();

    boolean IsDisconnectOrError();

    void ClearRecvData();

    /**
     * Callers treat a positive result as the number of bytes written into pu1Recv.
     */
    int GetRecvData(byte[] pu1Recv);

    boolean SendData(byte[] pu1Data, int nDataLen);

    boolean Disconnect();

    String getFirmwareVersion();

    String getSoftwareVersion();

    int GetKeyTye();
}
