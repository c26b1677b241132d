/*
 * Gives the process one Bluetooth LE entry point. getInstance builds a single instance that
 * fetches the default adapter and BluetoothManager on the main thread. That instance then serves
 * adapter on/off, timed scans, bond-state queries and connections. Connections are
 * BluetoothLeClass objects kept in mDeviceList: connectDevice reuses an entry with the same
 * address, and findDeviceById lets other classes reach an entry by its connect ID. mIsSupportBle
 * is fixed at construction and gates the adapter, scan and connect calls, while one mScanning flag
 * covers all scan callbacks.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mividex.driver.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EsBleManger {

    private static final String TAG = EsBleManger.class.getSimpleName();

    private static volatile EsBleManger sInstance = null;

    /**
     * Keeps only the application context, so the singleton does not hold the caller's context. The
     * LE feature check runs only when an adapter was found, so a true mIsSupportBle also means
     * mAdapter was non-null at construction; the guarded methods rely on that when they use
     * mAdapter.
     */
    private EsBleManger(Context context) {
        mContext = context.getApplicationContext();
        updateAdapter(context);
        if (mAdapter != null) {
            mIsSupportBle = isSupportLe(mContext);
        }
    }

    /**
     * Holds the connection object for each address passed to connectDevice, and this class only
     * adds to it. connectDevice and findDeviceById both lock the list itself, because
     * findDeviceById is not synchronized on the instance.
     */
    private List<BluetoothLeClass> mDeviceList = new ArrayList<BluetoothLeClass>();

    /**
     * sInstance is volatile, so a second thread sees a fully built instance. Only the first call's
     * context is used; later calls ignore their argument.
     */
    public static EsBleManger getInstance(Context context) {
        if (null == sInstance) {
            synchronized (EsBleManger.class) {
                if (null == sInstance) {
                    sInstance = new EsBleManger(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Checks only whether the device declares the Bluetooth LE system feature, not whether an
     * adapter exists or is on.
     */
    public static boolean isSupportLe(Context context) {
        if (!context.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }


    private Context mContext = null;

    private boolean mScanning = false;

    private BluetoothManager mBluetoothManager = null;

    private BluetoothAdapter mAdapter = null;
    private Handler mNotifyHander;
    private boolean mIsSupportBle = false;
    /**
     * update the mAdapter in main UIThread
     *
     * @param context
     */
    private void updateAdapter(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) { // current thread is in main thread
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        } else { // current thread is not in main thread
            // Off the main thread, the fetch is posted to the main looper and this thread blocks
            // until it has run. The post happens while adapterLock is held, and the posted code
            // must take the same lock to notify. So it cannot notify before wait has released the
            // lock. An interrupt ends the wait early, and the method returns without the fetch
            // having been seen.
            final Object adapterLock = new Object();
            synchronized (adapterLock) {
                mNotifyHander = new Handler(context.getMainLooper());
                mNotifyHander.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter = BluetoothAdapter.getDefaultAdapter();
                        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                        synchronized (adapterLock) {
                            adapterLock.notifyAll();
                        }
                    }
                });
                try {
                    adapterLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches lazily: a null manager triggers another updateAdapter, which can block an off-main
     * caller until the main thread has run the fetch.
     */
    public BluetoothManager GetBluetoothManager() {
        if (mBluetoothManager == null) {
            updateAdapter(mContext);
        }
        return mBluetoothManager;
    }

    public BluetoothAdapter GetAdapter() {
        if (mAdapter == null) {
            updateAdapter(mContext);
        }
        return mAdapter;
    }

    /**
     * Does nothing when LE is unsupported. The adapter turns on asynchronously, so isEnabled may
     * still read false right after this returns.
     */
    public synchronized void enableAdapter() {
        if (!mIsSupportBle) return;
        if (!mAdapter.isEnabled()) {
            mAdapter.enable();
        }
    }

    public synchronized void disableAdapter() {
        if (!mIsSupportBle) return;
        if (mAdapter.isEnabled()) {
            mAdapter.disable();
        }
    }

    public synchronized void startLeScan(int nScanPeriod, final BluetoothAdapter.LeScanCallback callback) {
        if (!mIsSupportBle) return;
        if (!mAdapter.isEnabled()) {
            mAdapter.enable();
        }
        // nScanPeriod is in milliseconds, as postDelayed takes it: 10000 schedules stopLeScan ten
        // seconds later on the main looper. Zero or a negative value sets no timer, so the scan
        // runs until stopLeScan is called.
        if (nScanPeriod > 0) {
            // the handler is only created when the adapter was fetched off the main thread
            if (mNotifyHander == null) {
                mNotifyHander = new Handler(mContext.getMainLooper());
            }
            mNotifyHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopLeScan(callback);
                }
            }, nScanPeriod);
        }
        // A scan that the adapter refuses, for example while it is still being enabled, leaves
        // the flag cleared.
        mScanning = mAdapter.startLeScan(callback);
    }

    /**
     * A single mScanning flag covers every callback. A stop with any callback clears it and drops
     * a pending timed stop, and a second stop does nothing.
     */
    public synchronized void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        if (mScanning) {
            mAdapter.stopLeScan(callback);
            mScanning = false;
            if (mNotifyHander != null) {
                mNotifyHander.removeCallbacksAndMessages(null);
            }
        }
    }
    
    /**
     * Makes one direct GATT connection attempt (autoConnect false). It returns true once the
     * attempt is issued, not when it succeeds, and the outcome is not reported to the caller.
     */
    public synchronized boolean touchDevice (String address) {
        BluetoothDevice bt = mAdapter.getRemoteDevice(address);
        if (bt == null) {
            return false;
        }
        // The touch's client is closed once its connection attempt settles either way.
        bt.connectGatt(mContext, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                gatt.close();
            }
        });
        return true;
    }

    public synchronized boolean connectDevice(String address, int nTimeOut,
                                              BluetoothLeClass.OnConnectListener onConnectCallback,
                                              BluetoothLeClass.OnDisconnectListener onDisconnectCallback) {
        if (!mIsSupportBle) return false;
        boolean bRet = false;
        boolean bAreadyConnect = false;
        BluetoothLeClass objFind = null;

        // The lookup by address and the creation of a new entry happen under one list lock, so two
        // callers with the same address share one object. The entry is added before connect runs
        // and stays even if connect returns false; connect itself runs outside the list lock.
        synchronized (mDeviceList) {
            for (int i = 0; i < mDeviceList.size(); i++) {
                BluetoothLeClass obj = mDeviceList.get(i);
                if (address.equals(obj.getAddress())) {
                    objFind = obj;
                    break;
                }
            }
            if (null == objFind) {
                objFind = new BluetoothLeClass(mContext);
                mDeviceList.add(objFind);
            }
        }
        if (null != objFind) {
            bRet = objFind.connect(address, nTimeOut, onConnectCallback, onDisconnectCallback);
        }
        return bRet;
    }

    /**
     * Linear search that returns the first entry whose mConnectID matches, or null when none does.
     */
    public BluetoothLeClass findDeviceById(long nConnectID) {
        int i = 0;
        BluetoothLeClass objFind = null;

        synchronized (mDeviceList) {
            for (i = 0; i < mDeviceList.size(); i++) {
                BluetoothLeClass obj = mDeviceList.get(i);
                if (obj.mConnectID == nConnectID) {
                    objFind = obj;
                    break;
                }
            }
        }

        return objFind;
    }

    /**
     * Each bond query reads getBondState of the remote device for the address. All three return
     * false when mAdapter is null, and IsBondNone also does so for an empty address, so false from
     * one query does not mean another state holds.
     */
    public boolean IsBonded(String address) {
        BluetoothDevice device;

        if (mAdapter == null) {
            LogUtil.i(TAG, "Adapter is null");
            return false;
        }


        device = mAdapter.getRemoteDevice(address);

        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean IsBonding(String address) {
        BluetoothDevice device;

        if (mAdapter == null)
            return false;

        device = mAdapter.getRemoteDevice(address);

        if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            return true;
        } else {
            return false;
        }
    }

    public boolean IsBondNone(String address) {
        BluetoothDevice device;

        LogUtil.i(TAG, "call IsBondNone");
        if (mAdapter == null || TextUtils.isEmpty(address))
            return false;

        device = mAdapter.getRemoteDevice(address);

        int nStatus = device.getBondState();
        return (nStatus == BluetoothDevice.BOND_NONE);
    }


    /*brief: remove the bond with the device through the hidden removeBond method*/
    public boolean removeBond(String address) {
        if (mAdapter == null)
            return false;

        BluetoothDevice device = mAdapter.getRemoteDevice(address);

        Boolean returnValue = false;
        // Looks up removeBond by name on the device's runtime class and invokes it. Any exception
        // from the lookup or the call is printed, and the result stays false.
        try {
            Method removeBondMethod = device.getClass().getMethod("removeBond");
            returnValue = (Boolean) removeBondMethod.invoke(device);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return returnValue;
    }

}
