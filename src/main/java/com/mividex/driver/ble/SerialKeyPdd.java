/*
 * Exposes one BLE connection, chosen by connect ID, through ISerialKeyPdd. BindDeviceObject stores
 * the ID, and every other call looks the BluetoothLeClass up again in the shared EsBleManger list,
 * then forwards to it. When the lookup finds no entry, and in most methods when the ID is 0, the
 * call returns a fixed default (0, false or null) instead; IsDisconnectOrError returns true.
 */
package com.mividex.driver.ble;

import android.content.Context;

import com.mividex.driver.util.LogUtil;

class SerialKeyPdd implements ISerialKeyPdd {

    private static final String TAG = SerialKeyPdd.class.getSimpleName();

    private static final long serialVersionUID = 1L;

    private long mlConnectID = 0;
    /**
     * The field is static and so shared by every instance, but each constructor assigns it the
     * same EsBleManger singleton.
     */
    private static EsBleManger mEsBlemanger = null;

    public SerialKeyPdd(Context context) {
        mEsBlemanger = EsBleManger.getInstance(context);
    }

    /**
     * Until this is called with a non-zero ID, the methods that test for 0 return their defaults
     * without doing a lookup.
     */
    public void BindDeviceObject(long lConnectID) {
        mlConnectID = lConnectID;
    }

    @Override
    public long GetConnectID() {
        return mlConnectID;
    }

    @Override
    public byte GetPairingOperation() {
        if (mlConnectID == 0) {
            return 0;
        }
        BluetoothLeClass device = mEsBlemanger.findDeviceById(mlConnectID);
        if (device == null) {
            return 0;
        }
        return device.GetPairingOperation();
    }

    /**
     * Returns true for an unbound ID or a missing entry, so a caller polling this treats a
     * connection that is no longer listed as disconnected.
     */
    @Override
    public boolean IsDisconnectOrError() {
        if (mlConnectID == 0) {
            return true;
        }
        BluetoothLeClass device = mEsBlemanger.findDeviceById(mlConnectID);
        if (device == null) {
            return true;
        }
        return device.IsDisconnectOrError();
    }


    @Override
    public void ClearRecvData() {
        if (mlConnectID != 0) {
            BluetoothLeClass device = mEsBlemanger.findDeviceById(mlConnectID);
            if (device == null) {
                return;
            }
            device.ClearRecvData();
        }
    }

    @Override
    public int GetRecvData(byte[] pu1Recv) {
        if (mlConnectID != 0) {
            BluetoothLeClass device = mEsBlemanger.findDeviceById(mlConnectID);
            if (device == null) {
                return 0;
            }
            return device.GetRecvData(pu1Recv);
        }
        return 0;
    }

    @Override
    public boolean SendData(byte[] pu1Data, int nDataLen) {
        if (mlConnectID != 0) {
            BluetoothLeClass device = mEsBlemanger.findDeviceById(mlConnectID);
            if (device == null) {
                return false;
            }
            return device.SendData(pu1Data, nDataLen, false);
        }
        return false;
    }

    /**
     * Sends two fixed frames through SendData, waits 100 ms, then looks the entry up and
     * disconnects it. Send results are not checked, and an interrupted sleep only shortens the
     * wait. The method returns true in every path, including for an unbound ID.
     */
    @Override
    public boolean Disconnect() {
        //send command to disconnect
        if (mlConnectID != 0) {
            byte[] disconnect1 = {(byte) 0xff, (byte) 0xaa, (byte) 0x00, (byte) 0x04, (byte) 0xff, (byte) 0xfb, (byte) 0x08, (byte) 0xa8, (byte) 0x32, (byte) 0x64};
            byte[] disconnect2 = {(byte) 0xff, (byte) 0xaa, (byte) 0x00, (byte) 0x04, (byte) 0xff, (byte) 0xfb, (byte) 0x00, (byte) 0xa8, (byte) 0x82, (byte) 0x67};
            long start = System.currentTimeMillis();
            LogUtil.e(TAG, "start send A8 commond: ");
            SendData(disconnect1, disconnect1.length);
            SendData(disconnect2, disconnect2.length);
            LogUtil.e(TAG, "stop send A8 commond, cost time: " + (System.currentTimeMillis() - start));
            //sleep 100ms, for key to process command
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The lookup happens only after the wait. If no entry remains there is nothing to
            // disconnect, and the result is still true.
            BluetoothLeClass device = mEsBlemanger.findDeviceById(mlConnectID);
            if (device == null) {
                return true;
            }
            device.disconnect();
        }
        return true;
    }

    @Override
    public String getFirmwareVersion() {
        BluetoothLeClass device = mEsBlemanger.findDeviceById(mlConnectID);
        if (device == null) {
            return null;
        }
        return device.getFirmwareVersion();
    }

    @Override
    public String getSoftwareVersion() {
        BluetoothLeClass device = mEsBlemanger.findDeviceById(mlConnectID);
        if (device == null) {
            return null;
        }
        return device.getSoftwareVersion();
    }

    @Override
    public int GetKeyTye() {
        BluetoothLeClass device = mEsBlemanger.findDeviceById(mlConnectID);
        if (device == null) {
            return 0;
        }
        return device.getKeyType();
    }

}
