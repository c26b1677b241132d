package com.mividex.driver.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.mividex.driver.util.BytesUtil;
import com.mividex.driver.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Lint's API-level and missing-permission checks are switched off for the whole class, so runtime
 * guards such as the KITKAT test in createBond and the app's granted Bluetooth permissions are
 * what keep these calls valid.
 */
@SuppressLint({"NewApi","MissingPermission"})
public class BluetoothLeClass {

	private final static String TAG = BluetoothLeClass.class.getSimpleName();

	//密钥现状
	public static final int BLE_BONDED_UNKNOWED = 0;  //未知状态
	public static final int BLE_BONDED_OK = 1; //密钥已绑定，驱动不需操作
	public static final int BLE_BONDED_ONLY_KEY = 2; //密钥已产生绑定，驱动需移除

	//密钥连接类型
	public static final int BLE_Normal_Key = 1;//普通密钥
	// Values for mKeyType: configService picks one from the properties of the Tx and config
	// characteristics, and getKeyType hands it out.
	public static final int BLE_Simple_BOND_Key = 2;//简易绑定密钥
	public static final int BLE_Interactive_Key = 3;//交互绑定密钥

	// Sentinel outside BluetoothProfile's state values. It is stored before each attempt so that
	// the first onConnectionStateChange is never dropped as a duplicate of the previous state.
	private static final int INVALID_CONNECT_STATE = -1;
	
	// checkConnectState stops requesting reconnects once mReconnectCount reaches this.
	// NotifyOnConnected and both disconnect notifiers set the count to 10, above this limit, so a
	// late disconnect event cannot start another attempt.
	private final int MAX_RECONNECT_COUNT = 5;
	
	// Static, so every instance shares one adapter reference; each constructor overwrites it with
	// the adapter from EsBleManger.
	static BluetoothAdapter mBluetoothAdapter = null;
	private String mBluetoothDeviceAddress = null;
	// Current GATT handle. connectsub and onConnectionStateChange set it; close and the reconnect
	// thread null it under mResetGattLock. The GATT helpers therefore re-check it inside that
	// lock.
	private BluetoothGatt mBluetoothGatt = null;

	//回调锁
	private final Object mObjCallbackLock = new Object();	
	
	// Last newState seen by onConnectionStateChange, used to drop repeated events;
	// checkConnectState and the notifiers also set it directly.
	private int mConnectStatus = INVALID_CONNECT_STATE;		
	// Guards isDiscoverServicSucceed, which is shared between onServicesDiscovered and the
	// discovery watchdog thread started in discoverSevice.
	private Object mServicDiscoverLock  = new Object();
	
	//发现服务回调标志
	private volatile boolean isDiscoverServicSucceed = false;

	
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	// One shared background looper, created in the static block, runs configService, onDisconnect
	// and IsscSetNotifyFlag. Because it is static, long blocking work such as configService delays
	// state checks for every instance.
	public static final Handler ASYNC_THREAD_HANDLER;


    //issc的服务
	private UUID mIsscServiceUUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	// These ISSC values overlap the es ones. The service UUID equals mEsServiceUUID, and
	// mIsscConnectParamUUIDExt and mIsscRxUUID both equal mEsRxUUID, so one UUID match in the
	// callbacks can hit both layouts. IsEsService and IsIsscService tell them apart by which extra
	// characteristic exists.
	private UUID mIsscConnectParamUUID = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
	private UUID mIsscConnectParamUUIDExt = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	private UUID mIsscTxUUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	private UUID mIsscRxUUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

	//es的服务
	private UUID mEsServiceUUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	// The plain es layout shares its service, Tx and Rx values with the issc layout and differs
	// only in its config characteristics.
	private UUID mEsConfigTxUUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249617");
	private UUID mEsConfigRxUUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB4");
	private UUID mEsTxUUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	private UUID mEsRxUUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

	//es2的服务
	private UUID mEs2ServiceUUID = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");
	//es2写配置命令结果的特征UUID
	private UUID mEs2ConfigTxUUID = UUID.fromString("0000FFC4-0000-1000-8000-00805f9b34fb");
	//es2写配置命令的特征UUID
	private UUID mEs2ConfigRxUUID = UUID.fromString("0000FFC2-0000-1000-8000-00805f9b34fb");
	//接收apdu指令执行结果的特征UUID
	private UUID mEs2TxUUID = UUID.fromString("0000FFC3-0000-1000-8000-00805f9b34fb");
	//发送apdu指令数据的特征UUID
	private UUID mEs2RxUUID = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");

	//DeviceInfo
	private UUID mDeviceInfoServiceUUID = UUID.fromString("180a-0000-1000-8000-00805f9b34fb");
	// Characteristics of the Device Information service above, read as text by getFirmwareVersion
	// and getSoftwareVersion.
	private UUID mFirmwareTxUUID = UUID.fromString("2a26-0000-1000-8000-00805f9b34fb");
	private UUID mSoftwareTxUUID = UUID.fromString("2a28-0000-1000-8000-00805f9b34fb");

	//esserviceuuid和esconfiguuid为长的情况
	private UUID mEsServiceUUID_long = UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
	// The long layout uses one value for both service and Rx; IsEsService recognises it by its
	// config Rx characteristic rather than its config Tx.
	private UUID mEsRxUUID_long =  UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
	private UUID mEsTxUUID_long =  UUID.fromString("3046FFC3-dac4-457f-afda-f2ad97f48a43");
	private UUID mEsConfigRxUUID_long =  UUID.fromString("3046FFC2-dac4-457f-afda-f2ad97f48a43");
	private UUID mEsConfigTxUUID_long =  UUID.fromString("3046FFC4-dac4-457f-afda-f2ad97f48a43");

	// onCharacteristicRead sets these when a version characteristic arrives, and the getter that
	// consumes them clears them, so each getter call waits for a fresh read.
	private boolean mbGetFirmwareVersion = false;
	private boolean mbGetSoftwareVersion = false;
	private String mFirmwareVersion = "";
	private String mSoftwareVersion = "";
	// Shared across instances. connect pre-increments it, so the first connection gets ID 1 and
	// zero can mean "no live connection".
	private static int mConnectIDCounter = 0;
	private SerialKeyPdd mSerialPdd = null;
	// Zero once NotifyOnDisconnected has run, and the notifiers return early on zero. The
	// discovery watchdog compares a saved copy to notice that a newer connection has started.
	public int mConnectID = 0;
	// True while SendDataSub runs. While it is set, the heartbeat skips its RSSI read and
	// ExplicitDisconnect waits up to 2 s.
	private boolean mSendFlag = false;
	// onCharacteristicWrite increments these on success. Senders snapshot a counter before writing
	// and poll for it to grow, which is how they learn a write was acknowledged.
	private int mRxWriteSuccessCount = 0;
	private int mConfigRxWriteSuccessCount = 0;
	// True during a heartbeat RSSI read. SendData and SendA8Data wait up to about 500 ms for it to
	// clear, and ExplicitDisconnect waits up to 300 ms.
	private boolean mSendingHeartTest = false;
	// Both flags are read and written under mStopConnectLock. The connectsub watchdog sets
	// mbStopConnect after about 10 s without a state callback. onConnectionStateChange then
	// ignores the late event, because the watchdog has already posted onDisconnect.
	private boolean mbGetConnectCallback = false;
	private boolean mbStopConnect = false;
	private Object mStopConnectLock = new Object();
	// Set only after the normal-key path finishes. While true, a further STATE_CONNECTED callback
	// does not start service discovery again.
	private boolean mbCommunicationSuccess = false;
	// Request read by checkConnectState: when true after the link drops, it reconnects instead of
	// reporting a disconnect. connectsub clears it, and failure paths set it before calling
	// disconnectsub.
	private boolean mbReConnect = false;
	private int mnTimeOut = 0;
	// True while the reconnect thread in checkConnectState runs, so that disconnect events caused
	// by its own close are not handled as new drops.
	private boolean bReconnecting = false;
	public interface OnConnectListener {
        void onConnect(ISerialKeyPdd serialPdd, String address);
    }

	public interface OnDisconnectListener {
        void onDisconnect(ISerialKeyPdd serialPdd, String address, int errorCode);
    }

    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    // Set by both notifiers. The observer thread in connect stops when it sees it, and otherwise
    // forces a disconnect once its time runs out.
    private boolean bHasReturn = false;

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
    	mOnDisconnectListener = l;
        
    }

	// The adapter and SerialKeyPdd come from the context; no link is opened until connect.
	public BluetoothLeClass(Context c) {
		mContext = c;
		mSerialPdd = new SerialKeyPdd(mContext);
		mBluetoothAdapter = EsBleManger.getInstance(mContext).GetAdapter();
		mReconnectCount = 0;
		mConnectStatus = INVALID_CONNECT_STATE;
	}

	// Result flags of the config characteristic read. Finish marks any reply, including a failed
	// one; Read marks a success of at least 3 bytes copied into mConfigBuf.
	private boolean mbEsConfigRead = false;
	private boolean mbEsConfigReadFinish = false;
	// Up to 20 bytes are copied, but checkPairingOperation parses only the first 3.
	private byte[] mConfigBuf = new byte[20];
	private boolean mbEsRxRead = false;
	private boolean mbEsRxReadFailed = false;
	// GATT status of the last failed Rx read, which configService tests.
	private int mEsRxReadStatus = 0;
	private Context mContext;
	// checkPairingOperation fills these from config bytes 1 and 0; connectsub and configService
	// reset them.
	private boolean mCheckKey = false;
	private boolean mHasKey = false;
	// onDescriptorWrite sets these when the notification descriptor write on a Tx or config Tx
	// characteristic succeeds; the notify-enabling helpers clear and poll them.
	private boolean mbRxDescriptorWritten = false;
	private boolean mbConfigRxDescriptorWritten = false;
	// 0 after discovery, then 1 or 2 once a pairing check has run. It is 2 where a bond was seen
	// or the device reports pairing. Read through GetPairingOperation.
	private byte mu1HasPairingOperation = 0;
	// Fires the 5 s heartbeat set up in NotifyOnConnected, and NotifyOnDisconnected cancels it. A
	// cancelled java.util.Timer cannot schedule again, so connect builds a new one.
	private Timer heartTimer = new Timer();

	// The size must be a power of two because indexes are masked with mRecvBufferSize - 1. Both
	// indexes grow without wrapping; only their difference, the unread length, matters.
	private final int mRecvBufferSize = 1024*4; // must  2^n
	private int mRecvBufferReadIndex = 0;
	private int mRecvBufferWriteIndex = 0;
	private byte[] mRecvBuffer = new byte[mRecvBufferSize];

	private boolean mbReadRSSI = false;
	// Latest reply on a config Tx characteristic, at most 256 bytes. onCharacteristicChanged
	// writes it and EsServiceGetConfigRespond takes it once; both synchronize on the array itself.
	private byte[] mEsServiceConfigRespond = new byte[256];
	private int mEsServiceConfigRespondLen = 0;
	// Counts reconnect attempts within the current connect call; connect resets it to 0 and the
	// notifiers set it to 10.
	private int mReconnectCount = 0;
	private int mConnectSuccessCount = 0;
	// connectsub sets this true; disconnectsub, the normal-key path and the notifiers set it
	// false. While true, checkConnectState treats a link drop as automatic, raising
	// mReconnectCount and requesting a reconnect.
	private boolean mAutoDisconnect = true;

	// Start of the current connect call; checkConnectState gives up once the elapsed time reaches
	// mnTimeOut + mWaitPairingTime.
	private long mStartConnectTime = GetTickCount();
	// Grows by 50000 or 15000 ms each time configService takes a bonding path, and only connect
	// resets it. It therefore widens both the observer loop and the reconnect deadline; for
	// example, two interactive attempts add 100000 ms.
	private long mWaitPairingTime = 0;
	// Extra wait for keys that need a pairing code entered; MAX_PAIRING_TIME covers the other
	// bonding keys.
	private long MAX_INPUT_PAIRINGCODE_TIME = 50000; // 50s
	private long MAX_PAIRING_TIME = 15000; // 15s
	// Set by the pairing-request receiver registered in connect, and by createBond once bonding is
	// seen; the bond loops poll it.
	private boolean mBondRequest = false;
	// True from NotifyOnConnected until a disconnect is reported; IsDisconnectOrError and
	// ExplicitDisconnect depend on it.
	private boolean mCommAvaild = false;

	// Public, and set by ExplicitDisconnect and ExplicitNotifyOnDisconnected. While true, SendData
	// refuses, connectsub does not reconnect, and checkConnectState reports instead of retrying.
	public boolean mExplicitDisconnectAction = false;
	// Stamped by NotifyOnDisconnected so the next connect can keep at least 1 s between a
	// disconnect and a new attempt.
	private boolean mbLastDisconnectedFlag = false;
	private long mLastDisconnectTime = 0;


	static {
		// The thread is started once per class load and never quit, so ASYNC_THREAD_HANDLER stays
		// usable for the life of the process.
		HandlerThread thread = new HandlerThread(BluetoothLeClass.class.getName());
		thread.start();
		ASYNC_THREAD_HANDLER = new Handler(thread.getLooper());
	}
	public String getAddress() {
		return mBluetoothDeviceAddress;
	}

	public SerialKeyPdd getSerialPdd() {
		return mSerialPdd;
	}

	// elapsedRealtime is monotonic and counts deep sleep, so differences of these values stay
	// valid for timeouts even if the wall clock changes.
	public static long GetTickCount() {
		return SystemClock.elapsedRealtime();
	}


	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Connected events start service discovery and disconnected events schedule
		// checkConnectState; other states are only logged.
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			// A repeat of the last state is ignored, so one drop is handled only once. connectsub
			// resets mConnectStatus to -1, so the first event of a new attempt always passes.
			if (mConnectStatus == newState) {
				LogUtil.d(TAG, String.format("duplicate driver state:%d", newState));
				return;
			}
			mConnectStatus = newState;

			// Any event, not only a disconnect, cancels the 2 s fallback timer armed by
			// disconnectsub.
			if (disconnectTimer != null) {
				disconnectTimer.cancel();
				disconnectTimer.purge();
				disconnectTimer = null;
			}


			LogUtil.i(TAG, "onConnectionStateChange, status: " + status);
            // Setting mbGetConnectCallback stops the connectsub watchdog. If that watchdog has
            // already given up, the event is ignored because the watchdog has scheduled its own
            // disconnect handling.
            synchronized(mStopConnectLock) {
                mbGetConnectCallback = true;
                if (mbStopConnect) {
                	LogUtil.i(TAG, "stop connect");
                    return;
                }
            }
            
            // Once the normal-key path has succeeded, mbCommunicationSuccess keeps a repeat
            // connect event from rediscovering services on a working link.
            if(!mbCommunicationSuccess && newState == BluetoothProfile.STATE_CONNECTED) {
            	//连接成功
				LogUtil.i(TAG, "status change, newState: " + newState);
				// Stores the handle from the callback, so the field is set even if the connectGatt
				// result posted in connectsub has not been assigned yet.
				mBluetoothGatt = gatt;
            	
                mConnectSuccessCount++;
                LogUtil.e(TAG, "** BLE 驱动已连接上"+
                        " mConnectSuccessCount:" + mConnectSuccessCount);

				discoverSevice();
                LogUtil.i(getClass().getSimpleName(), "** BLE 驱动已连接上");
            }

			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A drop is handed to onDisconnect, which runs checkConnectState on the shared
				// looper to reconnect or report.
				LogUtil.i(TAG, "status change, newState: " + newState);
				onDisconnect();
			}
			else {
				LogUtil.i(TAG, "status change, newState: " + newState);
			}

		}
		
		
		
		
		// The flag is set first, on success or failure, so the 16 s watchdog in discoverSevice
		// stops either way.
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			synchronized (mServicDiscoverLock) {
				isDiscoverServicSucceed = true;
			}

			// Old bytes in the ring buffer are discarded and the pairing marker is reset before
			// the new link is configured.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				ClearRecvData();
				mu1HasPairingOperation = 0;
				// IsEsService is tried before IsIsscService because the es and issc layouts share
				// a service UUID. A device with an es config characteristic is treated as es even
				// if it also carries issc characteristics.
				LogUtil.i(getClass().getSimpleName(),
						"BLE 驱动发现服务成功");
				// 服务确认
				if (IsEsService()) {
					LogUtil.i(getClass().getSimpleName(), "BLE 驱动 发现es服务");

					configService();
				} else if (IsIsscService()) {
					LogUtil.i(getClass().getSimpleName(), "BLE 驱动 发现issc服务");

					// 设置通知
					IsscSetNotifyFlag();
				} else {
					LogUtil.i(getClass().getSimpleName(), "BLE 驱动 错误的UUID："+ gatt.getServices());

                    for (BluetoothGattService srv : gatt.getServices()) {

                        LogUtil.w(" ** service", srv.getUuid().toString());

                        for (BluetoothGattCharacteristic c : srv
                                .getCharacteristics()) {

                            LogUtil.w("** character", c.getUuid()
                                    .toString());

                        }
                    }

                    // A service layout that neither check accepts counts as a failed attempt. The
                    // bond is removed and the link dropped with mbReConnect set, so
                    // checkConnectState reconnects while attempts remain.
                    mReconnectCount++;
                    mbReConnect = true;
					removeBond(mBluetoothDeviceAddress);
                    disconnectsub();
				}

			} else {
				LogUtil.i(getClass().getSimpleName(),
						"BLE 驱动发现服务失败");

				LogUtil.i(TAG, "onServicesDiscovered received: " + status);
                // A discovery failure takes the same retry path without touching the bond.
                mReconnectCount++;
				mbReConnect = true;
	            disconnectsub();
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, final int status) {

			// Failed reads only update flags that the polling code waits on. A config read is
			// marked finished but unsuccessful. An Rx read failure keeps its status so
			// configService can treat status 5 differently.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(mEs2ConfigRxUUID)
						|| characteristic.getUuid().equals(mEsConfigRxUUID_long)) {
					mbEsConfigRead = false;
					mbEsConfigReadFinish = true;
				}
				if (characteristic.getUuid().equals(mEs2RxUUID)
						|| characteristic.getUuid().equals(mEsRxUUID)
						|| characteristic.getUuid().equals(mEsRxUUID_long)) {
					mbEsRxReadFailed = true;
					mEsRxReadStatus = status;
					LogUtil.i(TAG, "mbEsRxReadFailed : status" + status);

				}

				return;
			}

			// Tx values that arrive through a read are queued exactly like notifications, so
			// GetRecvData sees both.
			if (characteristic.getUuid().equals(mEs2TxUUID)
					|| characteristic.getUuid().equals(mEsTxUUID)
                    || characteristic.getUuid().equals(mIsscTxUUID)
					|| characteristic.getUuid().equals(mEsTxUUID_long)) {
                final byte[] pu1Recv = characteristic.getValue();
                String s = "";
				// Builds an uppercase hex string for the log only.
				for (int i = 0; i < pu1Recv.length; i++) {
					s += String.format("%02X", pu1Recv[i]);
				}
				LogUtil.i(TAG, "OnRead " + s + '@' + GetTickCount());
				EnQueueRecvData(pu1Recv);

			} else if (characteristic.getUuid().equals(mEs2RxUUID)
					|| characteristic.getUuid().equals(mEsRxUUID)
					|| characteristic.getUuid().equals(mEsRxUUID_long)) {
				// The value of an Rx read is not kept; only its success matters. That success is
				// the signal configService, readffc1 and doPairing poll for.
				mbEsRxRead = true;

			} else if (characteristic.getUuid().equals(mFirmwareTxUUID)) {
				mbGetFirmwareVersion = true;
				byte[] firmware = characteristic.getValue();
				mFirmwareVersion = new String(firmware);
				LogUtil.i(TAG, "get firmwareVersion: "+ mFirmwareVersion);
			} else if (characteristic.getUuid().equals(mSoftwareTxUUID)) {
				mbGetSoftwareVersion = true;
				byte[] software = characteristic.getValue();
				mSoftwareVersion = new String(software);
				LogUtil.i(TAG, "get softwareVersion: "+ mSoftwareVersion);
			}

			else if (characteristic.getUuid().equals(mEs2ConfigRxUUID) || characteristic.getUuid().equals(mEsConfigRxUUID_long)) {
				// Finish is set before the length check, so a short reply still ends the wait in
				// checkPairingOperation, with mbEsConfigRead false. At least 3 bytes are required
				// because bytes 0 to 2 are parsed.
				mbEsConfigReadFinish = true;
				final byte[] tmp = characteristic.getValue();
				if (tmp.length >= 3) {
					System.arraycopy(tmp, 0, mConfigBuf, 0, Math.min(tmp.length, mConfigBuf.length));
					mbEsConfigRead = true;
				} else {
					mbEsConfigRead = false;
				}

			}
		}

		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, final int status) {
			LogUtil.i(TAG, String
					.format("onCharacteristicWrite, status: 0x%x", status));
			// A failed write is not counted, so a sender waiting on the counters times out instead
			// of going on.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}


			if (characteristic.getUuid().equals(mEs2RxUUID)
					|| characteristic.getUuid().equals(mEsRxUUID)
                    || characteristic.getUuid().equals(mIsscRxUUID)
					|| characteristic.getUuid().equals(mEsRxUUID_long)) {
				// Data writes and config writes have separate counters, so a config write
				// acknowledgement cannot satisfy a data sender's wait.
				mRxWriteSuccessCount++;
			}

			if (characteristic.getUuid().equals(mEs2ConfigRxUUID)
					|| characteristic.getUuid().equals(mEsConfigRxUUID)
                    || characteristic.getUuid().equals(mEsConfigRxUUID_long)) {
				mConfigRxWriteSuccessCount++;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

			LogUtil.i(TAG, this.toString() + " Notify, uuid "+ characteristic.getUuid().toString());
			if (characteristic.getUuid().equals(mEs2TxUUID)
					|| characteristic.getUuid().equals(mEsTxUUID)
                    || characteristic.getUuid().equals(mIsscTxUUID)
					|| characteristic.getUuid().equals(mEsTxUUID_long)) {
                final byte[] pu1Recv = characteristic.getValue();
                String s = BytesUtil.bytesToHexString(pu1Recv);
				LogUtil.i(TAG,this.toString() + " Notify " + s + '@' + GetTickCount());
				EnQueueRecvData(pu1Recv);
			} else if (characteristic.getUuid().equals(mEs2ConfigTxUUID)
					|| characteristic.getUuid().equals(mEsConfigTxUUID)
					|| characteristic.getUuid().equals(mEsConfigTxUUID_long)) {
				final byte[] pu1Recv = characteristic.getValue();
				// Locked on the array, which EsServiceGetConfigRespond shares. A new reply
				// replaces any unread one and is cut to 256 bytes; for example, a 300-byte
				// notification keeps its first 256.
				synchronized (mEsServiceConfigRespond) {
					mEsServiceConfigRespondLen = pu1Recv.length;
					if (mEsServiceConfigRespondLen > mEsServiceConfigRespond.length) {
						mEsServiceConfigRespondLen = mEsServiceConfigRespond.length;
					}
					System.arraycopy(pu1Recv, 0, mEsServiceConfigRespond, 0,
							mEsServiceConfigRespondLen);
				}
			}
			
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			LogUtil.i(TAG, String.format("onDescriptorWrite, status: 0x%x",
					status));

			// Completion of the notification descriptor writes issued by
			// setCharacteristicNotification. For es links it only raises a flag that the enabling
			// helper polls. For issc links, enabling Tx notifications is the last setup step, so
			// NotifyOnConnected is called from here.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (descriptor.getUuid().equals(DES_CLIENT_CHR_CONFIG)) {
					if (descriptor.getCharacteristic().getUuid().equals(mEs2ConfigTxUUID)
							|| descriptor.getCharacteristic().getUuid().equals(mEsConfigTxUUID)
							|| descriptor.getCharacteristic().getUuid().equals(mEsConfigTxUUID_long)) {
						mbConfigRxDescriptorWritten = true;
					}
					// Tx and config Tx notifications are tracked separately: config Tx sets
					// mbConfigRxDescriptorWritten, and data Tx sets mbRxDescriptorWritten.
					if (descriptor.getCharacteristic().getUuid().equals(mEs2TxUUID)
							|| descriptor.getCharacteristic().getUuid().equals(mEsTxUUID)
                            || descriptor.getCharacteristic().getUuid().equals(mIsscTxUUID)
							|| descriptor.getCharacteristic().getUuid().equals(mEsTxUUID_long)) {

						if (IsEsService()) {
							mbRxDescriptorWritten = true;
						}
						
						if (IsIsscService()) {
							NotifyOnConnected();
						}
					}
				}

			}

		}
		
		
		// Only the arrival matters: readRSSI polls mbReadRSSI as the heartbeat's sign that the
		// link answers. The value and status are only logged.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			LogUtil.i(TAG, String.format("rssi=%d status=%d", rssi, status));
			mbReadRSSI = true;
		}

	};

	// Starts service discovery on the main thread 500 ms after a connect event, then watches it
	// from a separate thread. A failure to start or finish leads to disconnectsub with mbReConnect
	// set.
	private void discoverSevice() {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUtil.i(TAG, "call dicoverServices");



				// The handle can be gone by the time the delayed task runs, for example after
				// close; that is treated like a failed discovery.
				if (mBluetoothGatt == null){
					LogUtil.i(TAG,"mBluetoothGatt is Null");
					mbReConnect = true;

					LogUtil.w(" disconnectsub", "mReconnectCount=" + mReconnectCount);

					disconnectsub();
					return;
				}


				// Cleared right before the request so that a success flag left from an earlier
				// discovery cannot end the new watchdog.
				isDiscoverServicSucceed = false;
				boolean isDiscoverStartSucceed = mBluetoothGatt.discoverServices();

				if (isDiscoverStartSucceed) {

					new Thread(new Runnable() {
						@Override
						public void run() {
							LogUtil.i(TAG, "DiscoverService timer start");
							// Saved so the watchdog can tell whether connect has started a newer
							// connection; in that case this watchdog's timeout must not disconnect
							// it.
							int connectIDbackup = mConnectID;
							int nTimeOut = 16000;
							long startTime = GetTickCount();
							int i = 0;
							// The wait is bounded twice: by 1600 iterations of a 10 ms sleep and
							// by 16000 ms of elapsed time. Oversleeping therefore cannot stretch
							// it much beyond 16 s.
							while (i < nTimeOut / 10 && (GetTickCount() - startTime) < nTimeOut) {
								synchronized (mServicDiscoverLock) {
									if (isDiscoverServicSucceed) {
										LogUtil.i(TAG, "DiscoverService succeed out");
										return;
									}
								}
								if(connectIDbackup != mConnectID) {
									LogUtil.i(TAG, "new connection DiscoverService timer out");
									return;
								}
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								i++;
							}

							LogUtil.i(TAG, "发现服务超时");

							// Reached only on timeout; the link is dropped and a reconnect
							// requested.
							mbReConnect = true;
							disconnectsub();
						}
					}).start();
				} else {
					LogUtil.i(TAG, "disconnectsub call dicoverServices failed and disconnect");
					mbReConnect = true;

					LogUtil.w(" disconnectsub", "mReconnectCount=" + mReconnectCount);

					disconnectsub();
				}

			}
		}, 500);
	}

	// Defaults to a normal key, and each configService run overwrites it.
	private int mKeyType = BLE_Normal_Key;
	// Configures an es link on the shared looper, blocking that thread for as long as pairing
	// takes. A writable Tx characteristic marks a direct-link key, which needs only notifications
	// and a connection parameter update. Otherwise the key needs a bond: the method bonds through
	// createBond, or, if a bond already exists, confirms it by reading the Rx characteristic up to
	// 5 times. The bonding paths end in NotifyOnConnected or disconnectsub.
	private void configService() {
		ASYNC_THREAD_HANDLER.post(new Runnable() {
			@Override
			public void run() {

				boolean bDirectlink = false;

				// 遍历特征值
				List<BluetoothGattService> gattServices = getSupportedGattServices();

				// No handle means the link went away between discovery and this task, which counts
				// as a failed attempt.
				if (gattServices == null) {

					LogUtil.e(TAG, "gatt get services failed, reconnect");
					mReconnectCount++;
					mbReConnect = true;
					disconnectsub();
					return;
				}

				for (final BluetoothGattService gattService : gattServices) {
					if (gattService.getUuid().equals(mEs2ServiceUUID) || gattService.getUuid().equals(mEsServiceUUID_long)) {
						final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
							// 判断是否存在Tx
							if (gattCharacteristic.getUuid().equals(mEs2TxUUID) || gattCharacteristic.getUuid().equals(mEsTxUUID_long)) {
								// Signed write or plain write on Tx means data can be written to
								// it directly; only the first Tx found in a matching service is
								// checked.
								if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0
										|| (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
									// 是直连密钥
									LogUtil.i(TAG, "is direct link key");
									bDirectlink = true;
								}
								break;
							}
						}
					}
				}

				// Bonding keys enable Tx notifications first. If the descriptor write is not
				// acknowledged within the helper's waits, the attempt fails and a reconnect is
				// requested.
				if (!bDirectlink) {
					mKeyType = BLE_Simple_BOND_Key; // 简易绑定密钥
					// 设置通知
                    if (!EsServiceSetTxNotify()) {
						LogUtil.e(TAG, "EsServiceSetTxNotify failed");
						mReconnectCount++;

						mbReConnect = true;
						disconnectsub();
						return;
					}
					BleConfig.JudgeMode();

					// Cleared so that only a checkPairingOperation run in this attempt can mark
					// the key as present and checked.
					mHasKey = false;
					mCheckKey = false;
					boolean bJustworkKey = true;
					BluetoothGattCharacteristic gattCharTx = null;
					for (BluetoothGattService gattService : gattServices) {
						if (gattService.getUuid().equals(mEs2ServiceUUID) || gattService.getUuid().equals(mEsServiceUUID_long)) {
							final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
							for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
								// 判断是否存在交互绑定的标志
								if (gattCharacteristic.getUuid().equals(mEs2ConfigRxUUID)) {
									// An interactive key has one of two markers: signed write on
									// config Rx, or write-without-response on Tx. Either one sets
									// bJustworkKey false and switches the key type.
									if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
										// 交互绑定模式
										LogUtil.i(TAG, "is interactive key(old version)");
										bJustworkKey = false;
										mKeyType = BLE_Interactive_Key;
									}
								} else if ((gattCharacteristic.getUuid().equals(mEs2TxUUID) || gattCharacteristic.getUuid().equals(mEsTxUUID_long))
										&& (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
									// 交互绑定模式
									LogUtil.i(TAG, "is interactive key(new version)");

									bJustworkKey = false;
									mKeyType = BLE_Interactive_Key;
								}

								if (!bJustworkKey) {
									break;
								}
							}

							// The Rx characteristic, held in gattCharTx, is the one whose read
							// drives pairing below.
							for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
								// 判断是否存在Rx
								if (gattCharacteristic.getUuid().equals(mEs2RxUUID) || gattCharacteristic.getUuid().equals(mEsRxUUID_long)) {
									gattCharTx = gattCharacteristic;

									break;
								}
							}
						}
					}
					LogUtil.i(TAG, "keyType: " + mKeyType);

					// Adds to the wait rather than setting it; for example, a simple-bond key on
					// its second attempt in one connect call has 30000 ms of extra time.
					if (!bJustworkKey) {
						mWaitPairingTime += MAX_INPUT_PAIRINGCODE_TIME;
					} else {
						mWaitPairingTime += MAX_PAIRING_TIME;
					}
					// Cleared so that only a pairing request from now on counts.
					mBondRequest = false;
					// With no bond yet, createBond triggers pairing itself and finishes the
					// attempt. It waits 50 s for an interactive key and 15 s otherwise.
					if(EsBleManger.getInstance(mContext).IsBondNone(mBluetoothDeviceAddress))
					{
						createBond(mKeyType == BLE_Interactive_Key ? MAX_INPUT_PAIRINGCODE_TIME : MAX_PAIRING_TIME);
					} else {
						// Already bonded or bonding: up to 5 attempts to read Rx, each waiting for
						// a read result, a failure or a disconnect.
						for (int k = 0; k < 5; k++) {


							mbEsRxRead = false;
							mbEsRxReadFailed = false;
							if (GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
								return;
							}

							LogUtil.i(TAG, " read ffc1 try " + k);

							// If no Rx characteristic was found, nothing is read, and the wait
							// below can only end by timeout or disconnect.
							if (gattCharTx != null) {
								synchronized (mResetGattLock) {
									if (mBluetoothGatt != null) {
										if (!mBluetoothGatt.readCharacteristic(gattCharTx)) {

											LogUtil.i(TAG, "readCharacteristic ffc1 failed");
											break;

										}
									}
								}
							}

							// With a completed bond, the loop waits up to 10000 one-millisecond
							// sleeps for a read result, a pairing request or a bonding state. If
							// none comes, the bond is removed, a reconnect is requested and the
							// task ends.
							if (EsBleManger.getInstance(mContext).IsBonded(mBluetoothDeviceAddress)) {
								boolean triggerbonding = false;
								for (int i = 0; i < 10000; i++) {
									if (mBondRequest || EsBleManger.getInstance(mContext).IsBonding(mBluetoothDeviceAddress)) {

										LogUtil.i(TAG, "系统状态为已配对，但又重新触发了配对");
										LogUtil.i(TAG, "[start]系统蓝牙状态为已配对，但又重新触发了配对");
										LogUtil.i(TAG, "[stop]系统蓝牙状态为已配对，但又重新触发了配对");

										triggerbonding = true;

										break;
									}
									if (mbEsRxRead || mbEsRxReadFailed) {
										break;
									}
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								if (!triggerbonding && !mbEsRxReadFailed && !mbEsRxRead) {
									LogUtil.i(TAG, "没有触发配对，也没有返回结果");
									removeBond(mBluetoothDeviceAddress);
									mReconnectCount++;
									mbReConnect = true;
									disconnectsub();
									return;
								}
							}

							// Waits for the read result for at least 1000 + mWaitPairingTime ms;
							// for example, 16000 for a simple-bond key on the first attempt.
							for (int i = 0; i < 1000 + mWaitPairingTime; i++) {
								if (mbEsRxRead || mbEsRxReadFailed) {
									break;
								}

								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								if (GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
									return;
								}
							}


							// Success ends the retries and a failure moves straight to the next
							// try. No answer gets another 500 ms before the next try.
							if (mbEsRxRead) {
								LogUtil.i(TAG, " mbEsRxRead ok ");
								break;
							} else if (mbEsRxReadFailed) {
								LogUtil.i(TAG, " mbEsRxReadFailed, status: " + mEsRxReadStatus);
							} else   {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (mbEsRxRead) {
									LogUtil.i(TAG, "pairing success");
									break;
								}
							}

						}

						// After the retries, a failed read with status 5 removes the bond. Any
						// other failure reads the config characteristic, and the link is still
						// accepted if the device reports both a key and a checked key. Every
						// remaining case counts an attempt and reconnects.
						if (mbEsRxReadFailed) {
							LogUtil.i(TAG, " mbEsRxReadFailed final");
							if (mEsRxReadStatus == 5) {
								removeBond(mBluetoothDeviceAddress);
							}  else {
								checkPairingOperation();
								if (mHasKey && mCheckKey) {
									EsServiceUpdateConnectionParamWithoutRsp();
									mbReConnect = false;
									NotifyOnConnected();
									return;
								}
							}

							mReconnectCount++;

							mbReConnect = true;
							disconnectsub();

						} else if (mbEsRxRead) {
							checkPairingOperation();
							EsServiceUpdateConnectionParamWithoutRsp();
							mbReConnect = false;
							NotifyOnConnected();
							return;
						} else {
							// A read that never answered drops the link without setting
							// mbReConnect or counting an attempt, so checkConnectState reports a
							// disconnect unless a reconnect was already requested.
							LogUtil.i(TAG, "read ffc1 time out, disconnect");
							disconnectsub();

							return;
						}
					}
				} else {
					// Direct-link keys skip bonding. A notification failure reconnects only while
					// the link is still up; a lost link is already handled through
					// onConnectionStateChange.
					mKeyType = BLE_Normal_Key; // 普通密钥
					// 设置通知
					if (!EsServiceSetTxNotify()) {
						LogUtil.e(TAG, "EsServiceSetTxNotify failed, try again");
						if (mConnectStatus == BluetoothProfile.STATE_CONNECTED) {
							mReconnectCount++;
							mbReConnect = true;
							disconnectsub();
						}


					} else {

						// From here on, a later link drop is no longer counted as automatic, so
						// checkConnectState reports it instead of reconnecting.
						mAutoDisconnect = false;
						long nStart = GetTickCount();
						// A failed parameter update is only logged; the link is declared connected
						// after a 100 ms pause either way.
						if (!EsServiceUpdateConnectionParamWithoutRsp())
						{
							LogUtil.i(TAG, "EsServiceUpdateConnectionParam failed!!");
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Keeps a repeat connect event from rerunning discovery on this link.
						mbCommunicationSuccess = true;
						LogUtil.i(TAG, "EsServiceUpdateConnectionParam cost time: " + (GetTickCount() - nStart));
						
						NotifyOnConnected();

					}
				}
			}
		});
	}
	
	// Starts bonding and blocks until it settles, then finishes the attempt. On a bond it checks
	// the key, reads Rx with readffc1 and calls NotifyOnConnected; on failure it drops the link.
	// timeout is in ms and polled in 10 ms steps; for example, 15000 gives 1500 checks.
	public boolean createBond(long timeout)
	{
		boolean bRet = false;

		BluetoothDevice device = null;
		LogUtil.i(TAG, "call create bond");

		// Without a handle, the device is looked up by address.
		if (mBluetoothGatt == null) {
			device = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
		} else {
			device = mBluetoothGatt.getDevice();
		}

		// createBond is public from KITKAT; older versions call it by reflection through
		// createBondApi18.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			bRet = device.createBond();
		} else {
			bRet = createBondApi18(device);
		}

		if (!bRet) {
			LogUtil.i(TAG, "createbond failed");
			return false;
		}


        // Waits up to 3000 one-millisecond sleeps for the pairing-request broadcast or a bonding
        // state; either one shows that pairing began.
        for(int i = 0; i<3000; i++) {
            if(mBondRequest || EsBleManger.getInstance(mContext).IsBonding(mBluetoothDeviceAddress)) {
                mBondRequest = true;
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
		

		
		// Pairing never started, so the link is dropped without requesting a reconnect.
		if(!mBondRequest)
		{
			LogUtil.i(TAG, "can not trigger bonding, disconnect");
			disconnectsub();
			return false;
		}

		LogUtil.i(TAG, "等待key回复配对结果");
		for(int i=0; i<timeout/10; i++)
		{
			if(EsBleManger.getInstance(mContext).IsBonded(mBluetoothDeviceAddress))
			{
				LogUtil.i(TAG, "配对完成");
				// Reset so that a stale true from an earlier check cannot pass the test below.
				mCheckKey = false;
				boolean ret = checkPairingOperation();
                // A successful config read that does not report a checked key counts as failure; a
                // failed read does not block the path.
                if (ret && !mCheckKey) {
                    LogUtil.i(TAG, "check key failed, reconnect");
                    mReconnectCount++;
                    mbReConnect = true;
                    disconnectsub();
                    return false;
                }
                // read ffc1
				if(readffc1(2000)) {
                    EsServiceUpdateConnectionParamWithoutRsp();
                    NotifyOnConnected();
                    return true;
                } else {
                    LogUtil.i(TAG, "read ffc1 failed, reconnect");
                    mReconnectCount++;
                    mbReConnect = true;
                    disconnectsub();
                    return false;
                }
			}
			
			try {
				Thread.sleep(10);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Checked after each sleep so that a lost link ends the wait at once, leaving the rest
			// to checkConnectState.
			if(GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtil.i(TAG, "连接断开, 配对中断");
				return false;
			}
		}
		
		LogUtil.i(TAG, "配对超时，断开");
		disconnectsub();
		return false;
	}

	// Reads the Rx characteristic of the es2 or long layout, then waits up to timeout
	// one-millisecond sleeps for onCharacteristicRead to flag success or failure. Returns true
	// only on success. A missing characteristic, a rejected read, a failure, a timeout or a lost
	// link give false.
	private boolean readffc1(int timeout) {
        // 遍历特征值
        BluetoothGattCharacteristic gattCharTx = null;

        List<BluetoothGattService> gattServices = getSupportedGattServices();

        if (gattServices == null) {
        	return false;
        }

        for (final BluetoothGattService gattService : gattServices) {
            LogUtil.i(TAG, "read ffc1 UUID " + gattService.getUuid().toString());

            if (gattService.getUuid().equals(mEs2ServiceUUID) || gattService.getUuid().equals(mEsServiceUUID_long)) {
                LogUtil.d(TAG, "service found, finding characteristic");

				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在Rx
					if (gattCharacteristic.getUuid().equals(mEs2RxUUID)
							|| gattCharacteristic.getUuid().equals(mEsRxUUID_long)) {
                        LogUtil.i(TAG, "found ffc1 characteristic, UUID: "
                        		+ gattService.getUuid().toString());
						gattCharTx = gattCharacteristic;
						break;
					}
				}
            }
        }

        if (gattCharTx == null) {

            LogUtil.i(TAG, "characteristic not found");
        	return false;
        }

		// Cleared before the read is issued so that a result from an earlier read cannot be
		// mistaken for this one.
		mbEsRxRead = false;
		mbEsRxReadFailed = false;

		int i = 0;
		synchronized (mResetGattLock) {
			if (mBluetoothGatt != null) {
				if (!mBluetoothGatt.readCharacteristic(gattCharTx)) {

					LogUtil.i(TAG, "readCharacteristic ffc1 failed");
					return false;
				}
			}
		}

		for (; i < timeout; i++) {
			if (mbEsRxRead || mbEsRxReadFailed) {
				break;
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
				return false;
			}
		}

		if (mbEsRxRead) {
			LogUtil.i(TAG, "read ffc1 successs, cost time: " +  i);
			return true;
		}

		LogUtil.i(TAG, "read ffc1 failed, cost time: " +  i);
		return false;
	}

	// Calls the device's createBond by reflection; any exception, including the method being
	// absent, yields false.
	private boolean createBondApi18(BluetoothDevice device)
	{
		 try
		    {
		      Method createBondMethod = device.getClass().getMethod("createBond");
		      if (createBondMethod != null)
		      {
		        return (Boolean) createBondMethod.invoke(device);
		      }
		    }
		    catch (Exception e)
		    {
		      LogUtil.e("An exception occurred while creating bond", e.getMessage());
		    }
		    return false;
	}

	// Defers the state check to the shared looper, so it never runs on the GATT callback or timer
	// thread, and checks coming from several sources run one at a time.
	private void onDisconnect() {
		// 断开连接回调
		// if failed, disconnect directly
		// try reconnect

		ASYNC_THREAD_HANDLER.post(new Runnable() {
			@Override
			public void run() {

				checkConnectState();
			}
		});
	}
	
	// Decides after a drop whether to reconnect or report. It polls the system list of connected
	// GATT devices for up to 5000 one-millisecond sleeps until this address is gone; if the
	// address never goes, it reports a disconnect.
	private synchronized  void checkConnectState() {
		// While the reconnect thread runs, drops caused by its own close are skipped; when
		// mAutoDisconnect is false, the count is also lowered by one.
		if (bReconnecting) {
			LogUtil.i(TAG, "reconnecting");
			if (!mAutoDisconnect) {
				mReconnectCount--;
			}
			return;
		}
		
		for (int i = 0; i < 5000; i ++) {
			if (GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtil.i(TAG,"GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED");
				mConnectStatus = BluetoothProfile.STATE_DISCONNECTED;
				// Worked example: with mReconnectCount at 2 and mAutoDisconnect true, a reconnect
				// is requested and the count becomes 3. At 5 or above, including the 10 set by the
				// notifiers, mbReConnect is cleared.
				if (!mExplicitDisconnectAction) {
					if (mReconnectCount < MAX_RECONNECT_COUNT) {
						if (mAutoDisconnect) {
							mbReConnect = true;
							mReconnectCount++;
							LogUtil.w(TAG, "autodisconnect and reconect!, mReconnectCount: " + mReconnectCount + ", mConnectSuccessCount: " + mConnectSuccessCount);

						}
					} else {
						mbReConnect = false;
					}
					// The overall deadline wins over the retry decision. For example, nTimeOut
					// 10000 plus one simple-bond wait of 15000 allows reconnecting for 25 s after
					// connect.
					if (GetTickCount() - mStartConnectTime >= mnTimeOut + mWaitPairingTime) {
						LogUtil.i(TAG, "connect timeout");
						NotifyOnDisconnected();
						return;
					}
					if (mbReConnect) {
						if (!bReconnecting) {
							bReconnecting = true;

							new Thread(new Runnable() {
								@Override
								public void run() {
									// Only the attempt that finds the count at 3 removes the bond
									// before reconnecting.
									if (mReconnectCount == 3) {
										//先移除绑定，然后再重连驱动
										removeBond(mBluetoothDeviceAddress);
										LogUtil.i(TAG, "last reconnection, remove bond and reconnect again");
									}
									// The old handle is closed and the field cleared; after a 400
									// ms pause, connectsub opens a new one.
									close();
									try {

										Thread.sleep(400);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									synchronized(mResetGattLock) {
										mBluetoothGatt = null;
									}

									// 重新连接
									LogUtil.i(TAG, "[start]驱动内部发生重连");
									LogUtil.i(TAG, "[stop]驱动内部发生重连");
									connectsub(mBluetoothDeviceAddress, mnTimeOut);
									bReconnecting = false;

								}
							}).start();
						}
						else {
							LogUtil.i(TAG,"bReconneting");
						}
					} else {
						NotifyOnDisconnected();
					}

				} else {
					// An explicit disconnect never reconnects; breaking out of the loop falls
					// through to NotifyOnDisconnected below.
					LogUtil.i(TAG, "checkConnectState  exit mExplicitDisconnectAction ");
					mbReConnect = false;


					break;
				}
				return;
			} else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

		
		NotifyOnDisconnected();


	}
	
	void NotifyOnDisconnected() {
		// Reports the end of a connection once. Under mObjCallbackLock it returns if mConnectID is
		// already 0. Otherwise it stops the heartbeat and pairing receiver, calls the disconnect
		// listener, releases the device object, zeroes mConnectID and closes the handle.
		synchronized (mObjCallbackLock) {

			// 清除对象状态

			// 回调

			if (mConnectID == 0) {

				LogUtil.i(TAG, "mConnectID == 0");
				return;

			}

			mCommAvaild = false;
			mConnectStatus = BluetoothProfile.STATE_DISCONNECTED;
			bHasReturn = true;
			mAutoDisconnect = false;
			// 10 exceeds MAX_RECONNECT_COUNT, so a later checkConnectState will not request a
			// reconnect.
			mReconnectCount = 10;
			heartTimer.cancel();
			heartTimer.purge();
			if (receiver != null) {
				mContext.unregisterReceiver(receiver);
				receiver = null;
			}
			LogUtil.i(TAG, "cancel heart test timer");

			if (mOnDisconnectListener != null) {
				LogUtil.i(TAG, "NotifyOnDisconnected()");
				LogUtil.i(TAG, "[stop]驱动连接");

				new Thread(new Runnable() {
					// The listener is captured because the field is nulled right after the thread
					// starts. The call runs on its own thread, so the listener does not hold
					// mObjCallbackLock.
					private OnDisconnectListener mOnListener = mOnDisconnectListener;

					@Override
					public void run() {
						mOnListener.onDisconnect(mSerialPdd, mBluetoothDeviceAddress,
								-530573568);
						// 驱动回调应在该对象的DeviceObject解绑前
						mSerialPdd.BindDeviceObject(0);
					}
				}).start();
			} else {
				// A null listener here means ExplicitNotifyOnDisconnected already reported, so
				// only the device object is released.
				LogUtil.i(TAG, "aready NotifyOnDisconnected()");
				LogUtil.i(TAG, "[stop]驱动连接");
				mSerialPdd.BindDeviceObject(0);
			}
			mOnDisconnectListener = null;

			LogUtil.i(TAG, mConnectID + "Disconnected from GATT server." + '@'
					+ GetTickCount());

			// 释放驱动
			mConnectID = 0;
			// connect reads this to keep 1 s between this disconnect and the next attempt.
			mLastDisconnectTime = GetTickCount();
			mbLastDisconnectedFlag = true;
			close();
		}
	}


	// Reports the disconnect to the listener early, for ExplicitDisconnect, without zeroing
	// mConnectID or closing the handle. The later NotifyOnDisconnected then finds the listener
	// null and only releases the device object and cleans up.
	public void ExplicitNotifyOnDisconnected() {

		synchronized (mObjCallbackLock) {

			LogUtil.i(TAG, "ExplicitNotifyOnDisconnected ...");
			// 清除对象状态
			if (mConnectID == 0) {

				LogUtil.i(TAG, "aready disconnect");

				return;
			}

			mExplicitDisconnectAction = true;

			mCommAvaild = false;
			mAutoDisconnect = false;
			mReconnectCount = 10;

			// 回调

			if (mOnDisconnectListener != null) {

				LogUtil.i(TAG, "Explicit NotifyOnDisconnected()");

				new Thread(new Runnable() {
					private OnDisconnectListener mOnListener = mOnDisconnectListener;

					@Override
					public void run() {
						LogUtil.i(TAG, "Explicit callback onDisconnect");
						mOnListener.onDisconnect(mSerialPdd, mBluetoothDeviceAddress,
								-530573568);

					}
				}).start();
			}
			mOnDisconnectListener = null;
		}
	}
	
	
	// Declares the link ready once, under mObjCallbackLock. It returns if the connection already
	// ended; otherwise it marks the link usable and stops the pairing receiver. Unless an explicit
	// disconnect is under way, it also starts the heartbeat and calls the connect listener.
	void NotifyOnConnected() {
		synchronized (mObjCallbackLock) {
			
			// Drops any bytes queued during setup so that the reader starts empty.
			ClearRecvData();

			// 连接成功回调

			if (mConnectID == 0) {
				LogUtil.i(TAG, "mConnectID == 0");
				return;
			}


			mCommAvaild = true;
			bHasReturn = true;
			mAutoDisconnect = false;
			mReconnectCount = 10;

			LogUtil.i(TAG, "NotifyOnConnected()");
			if (receiver != null) {
				mContext.unregisterReceiver(receiver);
				receiver = null;
			}
			// An explicit disconnect that began during setup still leaves the link marked usable,
			// so ExplicitDisconnect sends its frames; but no heartbeat or connect callback
			// follows.
			if (mExplicitDisconnectAction) {
				LogUtil.i(TAG, "mExplicitDisconnectAction, ignore notify onconnected");
				return;
			}
			// The first heartbeat fires 5 s after connecting, then every 5 s. It reads RSSI only
			// while no send runs, and its result is only logged.
			heartTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(!mSendFlag && !mExplicitDisconnectAction) {
						boolean bRet = false;
						mSendingHeartTest = true;
						try {
							bRet = readRSSI();
						} catch (Exception e) {
						}
						LogUtil.i(TAG, "send heart test apdu: " + bRet);
						mSendingHeartTest = false;
					}
				}
			}, 5000, 5000);
			mConnectStatus = BluetoothProfile.STATE_CONNECTED;

			if (mOnConnectListener != null) {
	            LogUtil.i(TAG, "[ok]驱动连接");
				// The device object is bound to this connection before the listener learns of it.
				mSerialPdd.BindDeviceObject(mConnectID);
				new Thread(new Runnable() {
	                @Override
	                public void run() {
	                	mOnConnectListener.onConnect(mSerialPdd, mBluetoothDeviceAddress);   
	                }
	        	}).start();
            }
		}
	}



	public  boolean IsCommAvaild() {
		return mCommAvaild;
		
	}

    // Asks for the remote RSSI and waits up to 500 one-millisecond sleeps for onReadRemoteRssi;
    // true means the link answered.
    private boolean readRSSI() {
        if (mBluetoothGatt == null) {
            return false;
        }
        mbReadRSSI = false;
		boolean bRet = false;
		synchronized (mResetGattLock) {
			if (mBluetoothGatt != null) {
				bRet = mBluetoothGatt.readRemoteRssi();
			}
		}
        if(bRet)
        {
            for(int i = 0; i < 500; i++)
            {
                if(mbReadRSSI)
                { 
                    return true; 
                }
                else {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}  
            }
        }
        return false;
    }

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * @param nTimeOut
	 *            The connect time out. If connect timeout, the callback
	 *            onDisconnect will be called.
	 */
	public boolean connect(String address, int nTimeOut,
			OnConnectListener cbConnected, OnDisconnectListener cbDisonnected) {
		if (mBluetoothAdapter == null || address == null || mGattCallback == null) {
			LogUtil.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		
		LogUtil.e(TAG,"connect entry point>>");
		
		// Keeps at least 1 s after the last NotifyOnDisconnected; for example, 300 ms after it,
		// this sleeps 700 ms.
		if (mbLastDisconnectedFlag)
		{
			long lDiffTime = GetTickCount() - mLastDisconnectTime;
			if (lDiffTime >= 0 && lDiffTime < 1000) {
				LogUtil.e(TAG, "delay between last disconnect "+(1000-lDiffTime));
				try {
					Thread.sleep(1000 - lDiffTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		mBluetoothDeviceAddress = address;
		
		if(mBluetoothDeviceAddress != null && mBluetoothDeviceAddress.length() > 0 )
		{
			boolean bNeedCheck = false;
			// If the system still lists the device as connected, waits up to 3000 checks or 3 s
			// for it to go away before opening a new link.
			if (GetConnectionState2() != BluetoothProfile.STATE_DISCONNECTED) {
				bNeedCheck = true;
			}
	
			long lTime = GetTickCount();
			for (int t = 0; bNeedCheck && t++ < 3000
					&& GetTickCount() - lTime < 3000
					&& GetConnectionState2() != BluetoothProfile.STATE_DISCONNECTED;) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					LogUtil.e(TAG, "", e);
				}
	
			}
			if(bNeedCheck)
			{
				LogUtil.d(TAG,
					"wait device disconnect " + (GetTickCount() - lTime) + " ms");
			}
		}
		

		// Per-connection state is reset under mObjCallbackLock so it cannot interleave with a
		// notifier of the previous connection.
		synchronized (mObjCallbackLock) {
			LogUtil.d(TAG, "Trying to create a new connection.");
			LogUtil.i(TAG, "[start]驱动连接");

			
			mExplicitDisconnectAction = false;
			mCommAvaild = false;
			mbCommunicationSuccess = false;
			mBluetoothDeviceAddress = address;
			mConnectStatus = INVALID_CONNECT_STATE;

			mReconnectCount = 0;
			mConnectSuccessCount = 0;

			mStartConnectTime = GetTickCount();

			// A fresh ID marks this connection; the watchdogs and notifiers compare against it.
			mConnectID = ++mConnectIDCounter;
			mSerialPdd.BindDeviceObject(mConnectID);

			bReconnecting = false;

			bHasReturn = false;


			mWaitPairingTime = 0;

			// A new Timer is needed because NotifyOnDisconnected cancelled the old one.
			heartTimer = new Timer();
			mSendingHeartTest = false;

			mOnConnectListener = cbConnected;
            mOnDisconnectListener = cbDisonnected;

		}
		
		// The observer re-reads its bound on each iteration, so mWaitPairingTime added later by
		// configService extends it. If neither notifier has run by then, about nTimeOut + 1000 ms
		// plus pairing time, the link is dropped.
		Thread observeThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				for (int i = 0; i < nTimeOut + 1000 + mWaitPairingTime; i++) {
					
					if(bHasReturn) {
						return;
					}
					
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
				
				if(!bHasReturn) {
					
					LogUtil.i(TAG, "callback timeout");
					
					disconnectsub();

					
				}
				
				
			}
		});
		
		observeThread.start();

		IntentFilter filter=new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");

		filter.setPriority(Integer.MAX_VALUE);
		// Any pairing-request broadcast sets mBondRequest, which createBond and configService take
		// as proof that pairing started. Whichever notifier runs first unregisters the receiver.
		receiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
					// 配对请求
					LogUtil.i(TAG, "ACTION_PAIRING_REQUEST");
					mBondRequest = true;
				}
			}
		} ;
		mContext.registerReceiver(receiver, filter);


		// Returns as soon as connecting has started; the outcome comes later through the
		// listeners.
		return connectsub(address, nTimeOut);


	}

	// Starts bonding like createBond but only waits: up to 3 s for pairing to start, then
	// waitTime/100 checks 100 ms apart for bonding to end. For example, 30000 gives 300 checks.
	// The outcome is only logged.
	private void createBondFirstTime(long waitTime) {
		boolean bRet = false;

		BluetoothDevice device = null;
		mBondRequest = false;
		LogUtil.i(TAG, "call create bond");

		if (mBluetoothGatt == null) {
			device = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
		} else {
			device = mBluetoothGatt.getDevice();
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			bRet = device.createBond();
		} else {
			bRet = createBondApi18(device);
		}

		if (!bRet) {
			LogUtil.i(TAG, "createbond failed");
			return;
		}

		for(int i = 0; i<3000; i++) {
			if(mBondRequest || EsBleManger.getInstance(mContext).IsBonding(mBluetoothDeviceAddress)) {
				mBondRequest = true;
				break;
			}
			try {
				Thread.sleep(1);

			} catch (InterruptedException e) {
				LogUtil.e(TAG, "", e);
			}
		}

		if(!mBondRequest)
		{
			LogUtil.i(TAG, "can not trigger bonding,");
			return;
		}

		LogUtil.i(TAG, "等待key回复配对结果");
		for(int i=0; i< waitTime / 100; i++)
		{
			if(!EsBleManger.getInstance(mContext).IsBonding(mBluetoothDeviceAddress))
			{
				LogUtil.i(TAG, "bond finish");
				break;
			}

			try {
				Thread.sleep(100);

			} catch (InterruptedException e) {
				LogUtil.e(TAG, "", e);
			}
			LogUtil.i(TAG, "bonding");
		}
		boolean isBonded = EsBleManger.getInstance(mContext).IsBonded(mBluetoothDeviceAddress);
		LogUtil.i(TAG, "isBonded: " + isBonded);
		return;

	}

	// Starts one connection attempt, for connect and for reconnects. It resets per-attempt flags,
	// starts a watchdog for the first state callback and posts connectGatt to the main looper. It
	// returns true whether it proceeds or bails out for an explicit disconnect.
	public boolean connectsub(final String address, final int nTimeOut) {
		if (mExplicitDisconnectAction) {
			LogUtil.i(TAG, "connectsub cancel : mExplicitDisconnectAction ");
			return true;
		}

		mnTimeOut = nTimeOut;
		mbReConnect = false;
		mAutoDisconnect = true;
		ClearRecvData();
		mbGetConnectCallback = false;
		mbStopConnect = false;
		mBondRequest = false;
		mHasKey = false;
		mCheckKey = false;
		// -1 matches no BluetoothProfile state, so the first callback of this attempt is not taken
		// as a duplicate.
		mConnectStatus = -1;


		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Waits up to 1000 checks 10 ms apart, about 10 s, for any state callback; with an
				// explicit disconnect pending, it gives up after 500 checks, about 5 s.
				for (int i = 0; i < 1000; i++) {
					synchronized (mStopConnectLock) {
						if(mbGetConnectCallback)
						{
							return;
						}

						if (i >= 999)
						{
							mbStopConnect = true;
							break;
						}
						else {
							if (mExplicitDisconnectAction && i >= 500) {
								LogUtil.i(TAG, "connectsub Thread exit mExplicitDisconnectAction ");
								mbStopConnect = true;
								break;
							}
						}

					}

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						LogUtil.e(TAG, "", e);
					}
				}				

				LogUtil.i(TAG, "连接回调超时");
				synchronized (BluetoothLeClass.class) {
					mbStopConnect = true;
				}
				// On timeout the drop is not counted as automatic, so checkConnectState reports
				// unless a reconnect was already requested.
				mAutoDisconnect = false;
				onDisconnect();
			}
		}).start();

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);


		// autoConnect is false, so the system makes a direct connection attempt, and events go to
		// mGattCallback.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
			}
		});


		return true;
	}

	
	// Polls the bond state every 100 ms for up to nTimeOut/100 + 1 checks; for example, 30000
	// gives 301. As soon as the device is bonded, it enables issc notifications again and stops.
	void SetNotifyTimer(int nTimeOut) {
		final int nWaitTime = nTimeOut;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int k = 0;
				for (k = 0; k <= nWaitTime/100; k++) {
					if(EsBleManger.getInstance(mContext).IsBonded(mBluetoothDeviceAddress))
					{

						IsscSetNotifyFlag();
						break;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				

			}
		}).start();
	}
	
	// return null if failed
	public String getFirmwareVersion() {
		// Reads the firmware characteristic from the Device Information service and polls 100
		// times, 10 ms apart, for onCharacteristicRead. Returns null with no handle, no answer, or
		// no such characteristic; the last two cases take the full second.
		List<BluetoothGattService> gattServices = getSupportedGattServices();
		if(gattServices == null) {
			return null;
		}
		for(final BluetoothGattService gattService : gattServices)
		{
			if (gattService.getUuid().equals(mDeviceInfoServiceUUID)) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在firmware uuid

					if (gattCharacteristic.getUuid().equals(mFirmwareTxUUID)) {
						readCharacteristic(gattCharacteristic);
						break;

					}
				}
			}

		}

		for (int i = 0; i < 100; i++) {
			if (mbGetFirmwareVersion) {
				mbGetFirmwareVersion = false;
				return mFirmwareVersion;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	// Same flow as getFirmwareVersion, for the software characteristic.
	public String getSoftwareVersion() {
		List<BluetoothGattService> gattServices = getSupportedGattServices();
		if(gattServices == null) {
			return null;
		}
		for(final BluetoothGattService gattService : gattServices)
		{
			if (gattService.getUuid().equals(mDeviceInfoServiceUUID)) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在software uuid

					if (gattCharacteristic.getUuid().equals(mSoftwareTxUUID)) {
						readCharacteristic(gattCharacteristic);
						break;

					}
				}
			}

		}

		for (int i = 0; i < 100; i++) {
			if (mbGetSoftwareVersion) {
				mbGetSoftwareVersion = false;
				return mSoftwareVersion;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}



	// Ends a connection on request. It sets mExplicitDisconnectAction at once, then waits up to 10
	// s for a running send or heartbeat and for setup to finish. It then reports to the listener,
	// and if the link is usable, sends two fixed frames before disconnecting.
	public void ExplicitDisconnect() {
		final byte[] close1 = {(byte)0xff, (byte)0xaa, 0x00, 0x04, (byte)0xff, (byte)0xFB, 0x08, (byte)0xA8, 0x32, 0x64};
		final byte[] close2 = {(byte)0xff, (byte)0xaa, 0x00, 0x04, (byte)0xff, (byte)0xFB, 0x00, (byte)0xA8, (byte)0x82, 0x67};
		final int bufferLen = 2048;
		byte[] ps1Recv = new byte[bufferLen];
		int[] pnRecvLen = new int[1];
		
		long startTime = GetTickCount();
		LogUtil.e(TAG, "explicit disconnect .. "+mConnectID);
		
		// A second call while one is running returns at once.
		if(mExplicitDisconnectAction) {
			LogUtil.e(TAG, "aready explicit disconnect : mExplicitDisconnectAction true . ");
			return;
		}
		
		mExplicitDisconnectAction = true;
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			LogUtil.e(TAG, "", e);
		}

		int t = 0;
		while (GetTickCount() - startTime < 10000 && t++ < 10000) {
			
			boolean bWaitFlag = false;
			// A send in progress is waited for only during the first 2 s, and a heartbeat only
			// during the first 300 ms. Otherwise the loop ends once no connection exists or the
			// link is usable, so a link still being set up is waited for up to 10 s.
			if (mSendFlag && GetTickCount() - startTime < 2000) {
				bWaitFlag = true;
			}
			if (mSendingHeartTest && GetTickCount() - startTime < 300) {
				bWaitFlag = true;
			}
			if (!bWaitFlag
					&&  (mConnectID == 0 || IsCommAvaild())
					)
			{
					break;
			}
			
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "", e);
			}

		}
		
		LogUtil.e(TAG , "explicit disconnect wait " + (GetTickCount() - startTime) + " ms , id " + mConnectID + " comm availd " + mCommAvaild);
		
		// A link that never became usable is disconnected without the frames.
		if (!IsCommAvaild()) {
			ExplicitNotifyOnDisconnected();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "", e);
			}
			
			disconnect();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "", e);
			}
			return;
		}
		
		ExplicitNotifyOnDisconnected();
		

		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			LogUtil.e(TAG, "", e);
		}
			        
		LogUtil.e(TAG, "start send A8 commond: ");
		// SendA8Data is used because SendData refuses once mExplicitDisconnectAction is set. false
		// lets each frame go as write-without-response where the characteristic and BleConfig
		// allow it.
		SendA8Data(close1, close1.length, false);
		SendA8Data(close2, close2.length, false);
		
		LogUtil.e(TAG, "stop send A8 commond, cost time: " + (GetTickCount() - startTime));

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			LogUtil.e(TAG, "", e);
		}
			        
		disconnect();


	}


	public void disconnect() {
		disconnectsub();
	}
	private Timer disconnectTimer;
	// Requests a disconnect and makes sure checkConnectState runs. With no adapter or handle it
	// goes straight through onDisconnect; otherwise it goes through the disconnect callback or the
	// 2 s fallback timer.
	public void disconnectsub() {


		if (mBluetoothAdapter == null) {
			LogUtil.w(TAG, "BluetoothAdapter not initialized");
			onDisconnect();
			return;
		}

		if (mBluetoothGatt == null) {
			LogUtil.w(TAG, "mBluetoothGatt aready release");
			onDisconnect();
			return;
		}

		// Marks this drop as requested, so checkConnectState reconnects only if the caller set
		// mbReConnect.
		mAutoDisconnect = false;
		LogUtil.i(TAG, "call disconnect() ");

		// Fallback: if no disconnect callback comes within 2 s, the handle is closed and the state
		// check runs anyway. onConnectionStateChange cancels this timer, and so does the next call.
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
		}
		disconnectTimer = new Timer();
		disconnectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				LogUtil.i(TAG, "diconnect call back time out");
				close();
				onDisconnect();

			}
		}, 2000);
		// Runs on the main looper; the handle is checked again because it may be closed before the
		// task runs.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBluetoothGatt != null) {
					mBluetoothGatt.disconnect();
				} else {
					LogUtil.w(TAG, "mBluetoothGatt already release");
					onDisconnect();
				}

			}
		});
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public void close() {
		// Closes and clears the handle; GATT helpers called afterwards find null and return
		// without acting.
		if (mBluetoothGatt == null) {
			return;
		}
		LogUtil.d(TAG, "mBluetoothGatt = null , 清除 mBluetoothGatt ");
		mBluetoothGatt.close();
		synchronized(mResetGattLock) {
			mBluetoothGatt = null;
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public boolean readCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		// Returns false without a handle. A true result only means the read was queued; the value
		// arrives in onCharacteristicRead.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogUtil.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		boolean bRet = false;
		synchronized (mResetGattLock) {
			if (mBluetoothGatt != null) {
				bRet = mBluetoothGatt.readCharacteristic(characteristic);
			}
		}
		return bRet;
	}

	private static final String sPREFIX = "0000";
	private static final String sPOSTFIX = "-0000-1000-8000-00805f9b34fb";
	// The standard Client Characteristic Configuration descriptor, written to turn notifications
	// on.
	public static final UUID DES_CLIENT_CHR_CONFIG = uuidFromStr("2902");

	/**
	 * Build a standard UUID form 4 characters, like client characteristics uuid: 0x2902
	 * 
	 * @param uuid
	 *            4 characters string
	 * 
	 * @return Standard UUID
	 */
	public static UUID uuidFromStr(String uuid) {
		// Exactly four characters are required, else null; for example, "2902" gives
		// 00002902-0000-1000-8000-00805f9b34fb. A non-hex four-character string makes
		// UUID.fromString throw.
		if (!uuid.matches(".{4}")) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(sPREFIX);
		sb.append(uuid);
		sb.append(sPOSTFIX);
		return UUID.fromString(sb.toString());
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Turns on local notification delivery, then writes ENABLE_NOTIFICATION_VALUE to the
		// configuration descriptor. The success of that write is reported in onDescriptorWrite,
		// whose flags the enabling helpers poll.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogUtil.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		synchronized (mResetGattLock) {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
			}
		}

		BluetoothGattDescriptor dsc = characteristic
				.getDescriptor(DES_CLIENT_CHR_CONFIG);
		dsc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		boolean success;
		synchronized (mResetGattLock) {
			if (mBluetoothGatt != null) {
				success = mBluetoothGatt.writeDescriptor(dsc);
				LogUtil.i(TAG, "writing enable descriptor:" + success);
			}
		}
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null) {
			LogUtil.i(TAG, "mBluetoothGatt is null, write characteristic failed");
			return false;
		}

		boolean bRet = false;
		// Returns whether the write was queued; acknowledgements come through
		// onCharacteristicWrite and its counters.
		synchronized (mResetGattLock) {
			if (mBluetoothGatt != null) {
				bRet = mBluetoothGatt.writeCharacteristic(characteristic);
			}

		}
		return bRet;
	}


	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {


		// Returns the services cached from the last discovery, or null without a handle. Every
		// layout check and characteristic lookup goes through here.
		if (mBluetoothGatt == null) {
			LogUtil.e(TAG, "gatt is null");
			return null;
		}
		synchronized (mResetGattLock) {
			if (mBluetoothGatt != null) {
				return mBluetoothGatt.getServices();
			}
		}


		return null;
	}

	// Reads the system BluetoothManager's live list rather than mConnectStatus, so the polling
	// loops see the actual link even when callbacks lag. Only STATE_CONNECTED or
	// STATE_DISCONNECTED is returned, and the address match ignores case.
	int GetConnectionState2() {
		BluetoothManager bluetoothManager = EsBleManger.getInstance(mContext).GetBluetoothManager();

		List<BluetoothDevice> list = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : list) {
            if (device.getAddress().equalsIgnoreCase(mBluetoothDeviceAddress)) {
                return BluetoothProfile.STATE_CONNECTED;
            }
        }
        
        return BluetoothProfile.STATE_DISCONNECTED;
	}

	// An issc link needs the issc service with one of its connect parameter characteristics.
	private boolean IsIsscService() {
		List<BluetoothGattService> gattServices = getSupportedGattServices();
		if (gattServices == null) {
			//no services in gatt cache
			return false;
		}

		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mIsscServiceUUID)) {

				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在config uuid
					if (gattCharacteristic.getUuid().equals(mIsscConnectParamUUID) || gattCharacteristic.getUuid().equals(mIsscConnectParamUUIDExt)) {
						return true;

					}
				}
			}

		}
		return false;
	}

	// Makes three separate passes in priority order: es2 service with config Tx, plain es service
	// with config Tx, then long service with config Rx. The first hit wins.
	private boolean IsEsService() {
		List<BluetoothGattService> gattServices = getSupportedGattServices();
		if (gattServices == null) {
			//no services in gatt cache
			return false;
		}

		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEs2ServiceUUID)) {

				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在config uuid
					if (gattCharacteristic.getUuid().equals(mEs2ConfigTxUUID)) {

						return true;
					}
				}
			}

		}
		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEsServiceUUID)) {

				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在config uuid
					if (gattCharacteristic.getUuid().equals(mEsConfigTxUUID)) {

						return true;
					}
				}
			}

		}

		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEsServiceUUID_long)) {

				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在config uuid
					if (gattCharacteristic.getUuid().equals(mEsConfigRxUUID_long)) {

						LogUtil.i(TAG, "is long uuid");
						return true;
					}
				}
			}

		}

		return false;
	}

	// Takes the stored config reply and empties the store, so each reply is returned once; null
	// when none is waiting.
	private byte[] EsServiceGetConfigRespond() {
		byte[] pu1Respond = null;
		synchronized (mEsServiceConfigRespond) {
			if (mEsServiceConfigRespondLen > 0) {
				pu1Respond = new byte[mEsServiceConfigRespondLen];
				System.arraycopy(mEsServiceConfigRespond, 0, pu1Respond, 0,
						mEsServiceConfigRespondLen);
				mEsServiceConfigRespondLen = 0;
			}
		}
		return pu1Respond;
	}

	// Writes a config command to the config Rx characteristic, preferring the es2 or long layout
	// and falling back to the plain es one. It then waits up to 100 checks, 5 ms apart, for
	// mConfigRxWriteSuccessCount to change. Returns true only with code 0; a write that is queued
	// but never acknowledged leaves code 11.
	private boolean EsServiceSendConfigData(byte[] pu1Data, int nLen) {
		// 0 success, 1 no services, 2 gattCharRx is null, 3 write failed, 4 exception, 11 no write callback
		byte u1Ret = 11;

		try {

			List<BluetoothGattService> gattServices = getSupportedGattServices();
			
			BluetoothGattCharacteristic gattCharRx = null;

			if (gattServices == null) {

				u1Ret = 1;
			} else {

				for (BluetoothGattService gattService : gattServices) {
					if (gattService.getUuid().equals(mEs2ServiceUUID) || gattService.getUuid().equals(mEsServiceUUID_long)) {
						final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
							// 判断是否存在Rx
							if (gattCharacteristic.getUuid().equals(mEs2ConfigRxUUID)
									|| gattCharacteristic.getUuid().equals(mEsConfigRxUUID_long)) {
								gattCharRx = gattCharacteristic;
								break;
							}
						}
					}
				}


				if(gattCharRx == null)
				{
					for (BluetoothGattService gattService : gattServices) {
						if (gattService.getUuid().equals(mEsServiceUUID)) {
							final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
							for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
								// 判断是否存在Rx
								if (gattCharacteristic.getUuid().equals(mEsConfigRxUUID)) {
									gattCharRx = gattCharacteristic;
									break;
								}
							}
						}
					}
				}


				if (gattCharRx == null) {
					u1Ret = 2;
				} else {

					// Copies the first nLen bytes; an nLen larger than the array throws, which the
					// catch turns into code 4.
					byte[] pu1Data2 = new byte[nLen];
					System.arraycopy(pu1Data, 0, pu1Data2, 0, nLen);

					gattCharRx.setValue(pu1Data2);
					gattCharRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					// The snapshot is taken before writing, so only an acknowledgement of this
					// write changes the comparison.
					int nConfigRxWriteCount = mConfigRxWriteSuccessCount;
					if (writeCharacteristic(gattCharRx)) {
						for (int i = 0; i < 500; i += 5) {

							if (nConfigRxWriteCount != mConfigRxWriteSuccessCount) {
								u1Ret = 0;
								break;
							}

							try {

								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						u1Ret = 3;
					}
				}

			}

		} catch (Exception e) {
			u1Ret = 4;
		}

		LogUtil.i(TAG, "EsServiceSendConfigData: u1Ret = " + u1Ret);

		return u1Ret == 0;

	}

	// Enables notifications on the config Tx characteristic and waits up to 1 s per matching
	// characteristic for the descriptor acknowledgement. The es2 and long layouts are tried before
	// the plain es one.
	private boolean EsServiceSetConfigTxNotify() {

		List<BluetoothGattService> gattServices = getSupportedGattServices();
		if (gattServices == null) {

			return false;
		}

		mbConfigRxDescriptorWritten = false;
		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEs2ServiceUUID) || gattService.getUuid().equals(mEsServiceUUID_long)) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在config uuid
					if (gattCharacteristic.getUuid().equals(mEs2ConfigTxUUID)
							|| gattCharacteristic.getUuid().equals(mEsConfigTxUUID_long)) {

						setCharacteristicNotification(gattCharacteristic, true);

						for (int i = 100; i > 0; i--) {
							if (mbConfigRxDescriptorWritten) {

								return true;
							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								LogUtil.e(TAG, "", e);
							}
						}


					}
				}
			}

		}

		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEsServiceUUID)) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在Tx
					if (gattCharacteristic.getUuid().equals(mEsConfigTxUUID)) {

						setCharacteristicNotification(gattCharacteristic, true);

						for (int i = 100; i > 0; i--) {
							if (mbConfigRxDescriptorWritten) {

								return true;
							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								LogUtil.e(TAG, "", e);
							}
						}

					}
				}
			}

		}

		return false;

	}

	// Same pattern for the data Tx characteristic. The flag it waits on is set in
	// onDescriptorWrite only when IsEsService holds.
	private boolean EsServiceSetTxNotify() {

		List<BluetoothGattService> gattServices = getSupportedGattServices();
		if (gattServices == null) {

			return false;
		}

		mbRxDescriptorWritten = false;
		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEs2ServiceUUID) || gattService.getUuid().equals(mEsServiceUUID_long)) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在Tx
					if (gattCharacteristic.getUuid().equals(mEs2TxUUID) || gattCharacteristic.getUuid().equals(mEsTxUUID_long)) {

						setCharacteristicNotification(gattCharacteristic, true);

						for (int i = 100; i > 0; i--) {
							if (mbRxDescriptorWritten) {

								return true;
							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								LogUtil.e(TAG, "", e);
							}
						}

					}
				}
			}

		}

		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEsServiceUUID)) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在Tx
					if (gattCharacteristic.getUuid().equals(mEsTxUUID) ) {
						setCharacteristicNotification(gattCharacteristic, true);

						for (int i = 100; i > 0; i--) {
							if (mbRxDescriptorWritten) {

								return true;
							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								LogUtil.e(TAG, "", e);
							}
						}

					}
				}
			}

		}


		return false;

	}

	// Filled by EsServiceUpdateConnectionParam from a 0x03 reply. mConnInterv stays 60 until then
	// and sets the retry delay in EsServiceAuth.
	boolean mbConnParamAvalid = false;
	int mConnInterv = 60;
	int mConnLatency = 0;
	int mSupervisionTimeout = 0;
	//取配置
	private boolean EsServiceUpdateConnectionParam() {
		// 设置特性更新
		byte[] pu1Cmd = getConnectParamCmd(true); // send with respond
		// Sends a connection parameter command that asks for a reply, waits up to 100 checks 10 ms
		// apart for a reply starting with 0x03, and decodes three little-endian 16-bit values.
		// Worked example: bytes 03 50 00 give mConnInterv = 0x50 + 0x00*256 = 80. Returns
		// mbConnParamAvalid, which is false after a send failure, a timeout or an exception.
		byte[] pu1Resp = null;
		boolean bRet = false;

		try {
			mbConnParamAvalid = false;
			bRet = EsServiceSendConfigData(pu1Cmd, 10);
			if(!bRet)
			{
				return mbConnParamAvalid;
			}


			for (int i = 100; i > 0; i--) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pu1Resp = EsServiceGetConfigRespond();
				if (pu1Resp != null) {
					if (pu1Resp[0] == 0x03) {
						mConnInterv = (pu1Resp[1] & 0xFF) + (pu1Resp[2] & 0xFF)
								* 256;
						mConnLatency = (pu1Resp[3] & 0xFF)
								+ (pu1Resp[4] & 0xFF) * 256;
						mSupervisionTimeout = (pu1Resp[5] & 0xFF)
								+ (pu1Resp[6] & 0xFF) * 256;
						mbConnParamAvalid = true;
						break;
					}
				}
			}

		} catch (Exception e) {
			return mbConnParamAvalid;
		}

		return mbConnParamAvalid;
	}
	
	// Builds a 10-byte command. It starts with one type byte, 0x01 when a reply is wanted and 0x06
	// otherwise. Then come minInterval, maxInterval, slaveLatency and timeoutMultiplier as
	// little-endian 16-bit values, and finally one power mode byte. Worked example: minInterval
	// 280 (0x0118) is written as 18 01.
	private byte[] getConnectParamCmd(boolean wth) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if (wth) {
			baos.write(0x01);
		} else {
			baos.write(0x06);
		}

		int minInterval = BleConfig.getMinInterval();
		int maxInterval = BleConfig.getMaxInterval();
		int slaveLatency = BleConfig.getSlaveLatency();
		int timeoutMultiplier = BleConfig.getTimeoutMultiplier();
		int powerMode = BleConfig.getPowermode();

		baos.write(minInterval & 0xFF);
		baos.write((minInterval >>> 8) & 0xFF);
		baos.write(maxInterval & 0xFF);
		baos.write((maxInterval >>> 8) & 0xFF);
		baos.write(slaveLatency & 0xFF);
		baos.write((slaveLatency >>> 8) & 0xFF);
		baos.write(timeoutMultiplier & 0xFF);
		baos.write((timeoutMultiplier >>> 8) & 0xFF);
		baos.write(powerMode & 0xFF);

		return baos.toByteArray();
	}

	// Sends the 0x06 form of the parameter command; the config write is still acknowledged. A
	// successful send is followed by a 500 ms pause before returning.
	private boolean EsServiceUpdateConnectionParamWithoutRsp() {
		byte[] pu1Cmd = getConnectParamCmd(false);
		boolean bRet = false;

		LogUtil.i(TAG, "EsServiceUpdateConnectionParamWithoutRsp()");

		try {
			bRet = EsServiceSendConfigData(pu1Cmd, 10);
		} catch (Exception e) {

		}

		if (bRet) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return bRet;
	}
	
	
	// Removes the bond by reflection, then polls up to 300 times, 10 ms apart (about 3 s), until
	// the bond state is none. The poll uses mBluetoothDeviceAddress; every call in this class
	// passes that same address.
	public boolean removeBond(String address)
	  {
	    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	    boolean removeSucceed = false;
	    try
	    {
	    	Method removeBondMethod = device.getClass().getMethod("removeBond");

		      if (removeBondMethod != null)
		      {
		        removeSucceed = (Boolean) removeBondMethod.invoke(device);
		      }
	    }
	    catch (Exception e)
	    {
		    removeSucceed = false;

		    LogUtil.i("An exception occurred while removing bond", e.getMessage());
	    }

		if (!removeSucceed) {
			return false;
		}
		for (int i = 0; i < 300; i++) {
    		try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
    		if((EsBleManger.getInstance(mContext).IsBondNone(mBluetoothDeviceAddress)))
    		{
        		LogUtil.i(TAG, "remove bonded success");
    			return true;
    		}
			    	
		}
		LogUtil.i(TAG, "remove bonded failed");

		return false;
	}
	
	// Reads Rx to provoke pairing and follows the bond state. If pairing starts within 3 s, it
	// waits up to 120 s from the start for a bond or a read. Otherwise it reports whether the read
	// succeeded and asks the device whether pairing took place, recording 1 or 2 in
	// mu1HasPairingOperation.
	private boolean doPairing() {
		BluetoothGattCharacteristic gattCharTx = null;

		List<BluetoothGattService> gattServices = getSupportedGattServices();

		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEs2ServiceUUID) || gattService.getUuid().equals(mEsServiceUUID_long)) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在Rx
					if (gattCharacteristic.getUuid().equals(mEs2RxUUID)
							|| gattCharacteristic.getUuid().equals(mEsRxUUID_long)) {
						gattCharTx = gattCharacteristic;

						break;
					}
				}
			}
		}

		if (gattCharTx == null) {
			for (final BluetoothGattService gattService : gattServices) {
				if (gattService.getUuid().equals(mEsServiceUUID)) {
					final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						// 判断是否存在Rx
						if (gattCharacteristic.getUuid().equals(mEsRxUUID)) {
							gattCharTx = gattCharacteristic;

							break;
						}
					}
				}
			}
		}

		if (gattCharTx == null) {
			return false;
		}

		// Cleared so that only this read can set it.
		mbEsRxRead = false;
        synchronized (mResetGattLock) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.readCharacteristic(gattCharTx);
            }
        }
		long lTime = SystemClock.elapsedRealtime();
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "", e);
			}

			if (!EsBleManger.getInstance(mContext).IsBondNone(mBluetoothDeviceAddress)) {

				do {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						LogUtil.e(TAG, "", e);
					}

					if (EsBleManger.getInstance(mContext).IsBonded(mBluetoothDeviceAddress)) {
						break;
					}
					if (EsBleManger.getInstance(mContext).IsBondNone(mBluetoothDeviceAddress) && isEsRxRead()) {
						return true;
					}

					if (GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
						return false;
					}
				} while (SystemClock.elapsedRealtime() - lTime <= 120000);

				if (EsBleManger.getInstance(mContext).IsBonded(mBluetoothDeviceAddress)) {
					mu1HasPairingOperation = 2;
					return true;
				}
				if (isEsRxRead()) {
					return true;
				}
				return false;
			}

			if (GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
				return false;
			}
		} while (SystemClock.elapsedRealtime() - lTime <= 3 * 1000);

		boolean isRead = isEsRxRead();
		if (isRead) {
			boolean hasPaired = hasPairingOperation();
			mu1HasPairingOperation = (byte) (hasPaired ? 2 : 1);
		}
		return isRead;
	}

	// Gives a pending read 100 ms more when neither the read nor a bond has arrived, then reports
	// the read flag.
	private boolean isEsRxRead() {
		if (!mbEsRxRead && !EsBleManger.getInstance(mContext).IsBonded(mBluetoothDeviceAddress)) {
			try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
		if (mbEsRxRead ) {
			return true;
		}
		return false;
	}

	// Like doPairing, but for the es2 or plain es layouts only. It waits within 3 s for the read
	// or a bonding state, then up to 120 s for the bond or read. Any success records 2 in
	// mu1HasPairingOperation.
	private boolean doPairing2() {
		BluetoothGattCharacteristic gattCharTx = null;

		List<BluetoothGattService> gattServices = getSupportedGattServices();
		if (gattServices == null) {

			return false;
		}

		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEs2ServiceUUID)) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在Rx
					if (gattCharacteristic.getUuid().equals(mEs2RxUUID)) {

						gattCharTx = gattCharacteristic;

						break;
					}
				}
			}
		}

		if (gattCharTx == null) {
			for (final BluetoothGattService gattService : gattServices) {
				if (gattService.getUuid().equals(mEsServiceUUID)) {
					final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						// 判断是否存在Rx
						if (gattCharacteristic.getUuid().equals(mEsRxUUID)) {

							gattCharTx = gattCharacteristic;

							break;
						}
					}
				}
			}
		}

		if (gattCharTx == null) {
			return false;
		}

		mbEsRxRead = false;
		mBluetoothGatt.readCharacteristic(gattCharTx);

		boolean bBonding = false;
		boolean bBonded = false;
		long lTime = SystemClock.elapsedRealtime();
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The 3 s limit applies only until bonding is seen; after that, the inner loop's 120 s
			// limit rules.
			if (SystemClock.elapsedRealtime() - lTime > 3000) {
				return false;
			}

			if (GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
				return false;
			}

			if (EsBleManger.getInstance(mContext).IsBonding(mBluetoothDeviceAddress)) {
				bBonding = true;
				do {

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (bBonding && EsBleManger.getInstance(mContext).IsBonded(mBluetoothDeviceAddress)) {
						bBonded = true;
						break;
					}
					if (GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
						return false;
					}
				} while (SystemClock.elapsedRealtime() - lTime <= 120000 && !mbEsRxRead);

				if (bBonded) {
					mu1HasPairingOperation = 2;
					return true;
				}
				if (mbEsRxRead) {
					mu1HasPairingOperation = 2;
				}
				return mbEsRxRead;
			}
		} while (!mbEsRxRead);

		mu1HasPairingOperation = 2;
		return true;
	}

	// Confirms the link is authenticated. An unbonded device goes through doPairing. A bonded one
	// sends command 4 repeatedly and waits up to 1 s each time for a 0x04 reply whose second byte
	// is at least 3. After 3 s, a reply without authentication falls back to doPairing2.
	private boolean EsServiceAuth() {
		byte[] pu1Cmd = {4};
		byte[] pu1Resp = null;
		boolean bGotResp = false;
		boolean bAuth = false;
		boolean bAreadyBonded = false;

		if (EsBleManger.getInstance(mContext).IsBonded(mBluetoothDeviceAddress)) {
			bAreadyBonded = true;
		}

		if (!bAreadyBonded) {

			mbReConnect = doPairing();

			LogUtil.i(TAG, "doPairing: " + mbReConnect);

			return mbReConnect;
		}

		// The pause between attempts is 2.5 connection intervals, at least 100 ms; with the
		// default 60, that is 150 ms.
		int nDelay = mConnInterv * 5 / 2;
		if (nDelay < 100)
			nDelay = 100;

		long lTime = SystemClock.elapsedRealtime();
		while (true) {
			bGotResp = false;
			EsServiceSendConfigData(pu1Cmd, pu1Cmd.length);
			for (int i = 100; i > 0; i--) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pu1Resp = EsServiceGetConfigRespond();
				if (pu1Resp != null) {
					if (pu1Resp[0] == 0x04) {
						if (pu1Resp.length >= 2) {
							bGotResp = true;
							// The comparison is on a signed byte, so values 0x80 and above count
							// as negative and fail.
							bAuth = pu1Resp[1] >= 0x03;
							break;
						}
					}
				}
			}
			if (bGotResp && bAuth)
  			   break;

			// bAreadyBonded is always true at this point. After 3 s, no reply at all ends the loop
			// with bAuth false.
			if (bAreadyBonded && (SystemClock.elapsedRealtime() - lTime) > 3000) {
				if (bGotResp && !bAuth) {
					return doPairing2();
				} else {
					break;
				}
			}

			if (GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED) {
				return false;
			}
			try {
				Thread.sleep(nDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		if (bAuth) {
			mu1HasPairingOperation = 1;
		}
		return bAuth;
	}
	
	public byte GetPairingOperation() {
		return mu1HasPairingOperation;
	}
	
	public int getKeyType()
	{
		return mKeyType;
	}

	// Reads the config Rx characteristic. If a reply of at least 3 bytes arrives within 100 checks
	// 10 ms apart, it sets mu1HasPairingOperation (2 when byte 2 is 0x04, else 1), mCheckKey (byte
	// 1 above 3) and mHasKey (byte 0 equal to 0x01). It returns true only then; otherwise the
	// three fields keep their values.
	private boolean checkPairingOperation()
	{
		BluetoothGattCharacteristic gattCharRx = null;

		List<BluetoothGattService> gattServices = getSupportedGattServices();
		if (gattServices == null) {

			return false;
		}

		for (final BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(mEs2ServiceUUID) || gattService.getUuid().equals(mEsServiceUUID_long)) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// 判断是否存在Rx
					if (gattCharacteristic.getUuid().equals(mEs2ConfigRxUUID)
							|| gattCharacteristic.getUuid().equals(mEsConfigRxUUID_long)) {
						gattCharRx = gattCharacteristic;
						break;
					}
				}
			}
		}


		long startTime = SystemClock.elapsedRealtime();
		mbEsConfigRead = false;
		// Both flags are cleared before reading so a result from an earlier read is not reused.
		mbEsConfigReadFinish = false;
		if (readCharacteristic(gattCharRx)) {
			for (int j = 0; j < 100; j++) {


				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LogUtil.e(TAG, "", e);
				}
				if (mbEsConfigReadFinish) {
				    LogUtil.i(TAG, "read ffc2 cost time: " + (SystemClock.elapsedRealtime() - startTime)
                            + ", mbEsConfigRead: " + mbEsConfigRead
                            + ", " + String.format("%02x%02x%02x", mConfigBuf[0], mConfigBuf[1], mConfigBuf[2]));
					break;
				}
			}

			if (mbEsConfigReadFinish && mbEsConfigRead) {
                if (mConfigBuf[2] == 0x04) {
                    mu1HasPairingOperation = 2;
                } else {
                    mu1HasPairingOperation = 1;
                }

                // Signed compare, so byte values 0x80 and above fall below 3 and give false.
                if (mConfigBuf[1] > 3) {
                    mCheckKey = true;
                } else {
                    mCheckKey = false;
                }

				if (mConfigBuf[0] == 0x01) {
					mHasKey = true;
				} else {
					mHasKey = false;
				}
				return true;
			}
            return false;
        }
        return false;
	}

	private boolean hasPairingOperation ()
	{
		// 获取配对状态
		byte[] pu1Cmd = {4};
		// Sends command 4 and waits up to 1 s for a 0x04 reply of at least 12 bytes. Returns true
		// when bit 0x04 of byte 11 is set; a shorter reply or a timeout gives false.
		byte[] pu1Resp = null;
		boolean bHasParingOperation = false;
		EsServiceSendConfigData(pu1Cmd, pu1Cmd.length);
		for (int i = 100; i > 0; i--) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pu1Resp = EsServiceGetConfigRespond();
			if (pu1Resp != null) {
				if (pu1Resp[0] == 0x04) {
					if (pu1Resp.length >= 12) {
						bHasParingOperation = (pu1Resp[11] & 0x04) != 0;
						break;
					}
				}
			}
		}

		return bHasParingOperation;
	}
	// Sets up an issc link on the shared looper by enabling Tx notifications; the descriptor
	// acknowledgement then calls NotifyOnConnected. If the device is not bonded yet, a 30 s
	// watcher also re-enables notifications once the bond completes.
	private void IsscSetNotifyFlag() {

		ASYNC_THREAD_HANDLER.post(new Runnable(){
					@Override
					public void run() {
						List<BluetoothGattService> gattServices = getSupportedGattServices();
						if(gattServices == null)
						{
							return;
						}
						for(final BluetoothGattService gattService : gattServices)
						{
							if(gattService.getUuid().equals(mIsscServiceUUID))
							{
								final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
								for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
								{
									// 判断是否存在Tx
									if(gattCharacteristic.getUuid().equals(mIsscTxUUID))
									{
										if(EsBleManger.getInstance(mContext).IsBondNone(mBluetoothDeviceAddress))
										{
											SetNotifyTimer(30 * 1000);
										}

										setCharacteristicNotification(gattCharacteristic, true);
										break;
									}

								}

							}
						}
						
					}
				}
		);
	}

	/**
	 * Send data to the remote device.
	 * 
	 * @param pu1Data
	 *            the input data
	 * @param nDataLen
	 *            the input data's length
	 */
	private boolean SendA8Data(byte[] pu1Data, int nDataLen, final boolean bWriteWithRespond) {

		// Same as SendData, except that it still sends during an explicit disconnect, which
		// ExplicitDisconnect relies on.
		boolean bRet = false;

		// Waits up to 500 one-millisecond sleeps for a heartbeat RSSI read to finish, so data and
		// heartbeat do not overlap.
		for (int i = 0; i < 500 && mSendingHeartTest; i ++) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "", e);
			}
			LogUtil.i(TAG, "sending heart test package");
		}

		long start = SystemClock.elapsedRealtime();
		// Set around the send so the heartbeat skips its read and ExplicitDisconnect can wait.
		// Exceptions from SendDataSub are swallowed, so the flag is always cleared. Worked rate:
		// 40 bytes in 20 ms logs 2000 bytes per second.
		mSendFlag = true;
		try {

			bRet = SendDataSub(pu1Data, nDataLen, bWriteWithRespond);
		} catch (Exception e) {
		}
		mSendFlag = false;

		long end = SystemClock.elapsedRealtime();
		if(end > start) {
			LogUtil.i(TAG, "SendData rate: " + nDataLen * 1000 / (end - start));
		}
		

		if (bRet) {
			byte[] protocolApdu = LogUtil.getSerialCommand(true, pu1Data, 0, nDataLen);
			if(protocolApdu != null)
			{
				LogUtil.saveSerialCommand(protocolApdu, 0, protocolApdu.length);
			}	
		}
		return bRet;
	}
	public boolean SendData(byte[] pu1Data, int nDataLen, final boolean bWriteWithRespond) {

		boolean bRet = false;
		// No data is accepted once an explicit disconnect has begun.
		if(mExplicitDisconnectAction) {
			return false; 
		}

		for (int i = 0; i < 500 && mSendingHeartTest; i ++) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				LogUtil.e(TAG, "", e);
			}
			LogUtil.i(TAG, "sending heart test package");
		}

		long start = SystemClock.elapsedRealtime();
		mSendFlag = true;
		try {

			bRet = SendDataSub(pu1Data, nDataLen, bWriteWithRespond);
		} catch (Exception e) {
		}
		mSendFlag = false;

		long end = SystemClock.elapsedRealtime();
		if(end > start) {
			LogUtil.i(TAG, "SendData rate: " + nDataLen * 1000 / (end - start));
		}
		

		if (bRet) {
			byte[] protocolApdu = LogUtil.getSerialCommand(true, pu1Data, 0, nDataLen);
			if(protocolApdu != null)
			{
				LogUtil.saveSerialCommand(protocolApdu, 0, protocolApdu.length);
			}	
		}
		return bRet;
	}

	//需要默认写，就返回TRUE
	private boolean IsRecommandWriteTypeDefaultByModel() {
		// SendDataSub consults this when the caller allows write-without-response and the
		// characteristic supports it.
		return BleConfig.GetWriteType();
	}

	private void DelayAfterWrite() {
		// Pause from BleConfig between es chunks; zero or a negative value means none.
		int nDelayAfterWrite = BleConfig.GetDelayMsAfterWrite();
		LogUtil.i(TAG, "delay after writer: " + nDelayAfterWrite);
		if(nDelayAfterWrite > 0) {
			try {
				Thread.sleep(nDelayAfterWrite);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// Writes nDataLen bytes to the Rx characteristic of the detected layout, in chunks of 20 bytes
	// for es links and 18 for issc; for example, 45 bytes go as 20+20+5 or 18+18+9. Returns false
	// on bad arguments, a missing characteristic, or a chunk that cannot be queued or acknowledged
	// in time.
	public boolean SendDataSub(byte[] pu1Data, int nDataLen, final boolean bWriteWithRespond) {

		List<BluetoothGattService> gattServices = getSupportedGattServices();
		BluetoothGattCharacteristic gattCharRx = null;

		boolean bEsService = false;
		boolean bUseWriteWithoutRsp = false;

		if (gattServices == null) {
			return false;
		}

		// A null array, or an nDataLen beyond its length, is rejected before anything is sent.
		if(pu1Data == null || pu1Data.length < nDataLen)
		{
			return false;
		}

		// The es layout is checked first, in the same order as in onServicesDiscovered.
		if (IsEsService()) {
			// 遍历特征值
			for (final BluetoothGattService gattService : gattServices) {
				if (gattService.getUuid().equals(mEs2ServiceUUID) || gattService.getUuid().equals(mEsServiceUUID_long)) {
					final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						// 判断是否存在Rx
						if (gattCharacteristic.getUuid().equals(mEs2RxUUID) || gattCharacteristic.getUuid().equals(mEsRxUUID_long)) {
							gattCharRx = gattCharacteristic;
							break;
						}
					}
				}

			}

			// short vertions
			if (gattCharRx == null) {
				for (final BluetoothGattService gattService : gattServices) {
					if (gattService.getUuid().equals(mEsServiceUUID)) {
						final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
							// 判断是否存在Rx
							if (gattCharacteristic.getUuid().equals(mEsRxUUID)) {
								gattCharRx = gattCharacteristic;
								break;
							}
						}
					}
				}
			}


			bEsService = true;
		} else if(IsIsscService())
		{

			List<BluetoothGattCharacteristic> gattCharacteristics;
			for (BluetoothGattService gattService : gattServices) {
				if (gattService.getUuid().equals(mIsscServiceUUID)) {
					gattCharacteristics = gattService.getCharacteristics();
					for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

						if (gattCharacteristic.getUuid().equals(mIsscRxUUID)) {
							gattCharRx = gattCharacteristic;
							break;
						}

					}
				}
			}
		}

		if (gattCharRx == null) {
			return false;
		}

		int rxCounter = 0;

		String strMsg = BytesUtil.bytesToHexString(pu1Data, 0, nDataLen);
		LogUtil.i(TAG, "Send " + strMsg + " @" + GetTickCount());
		// Snapshot of the data write counter; chunk acknowledgements are counted relative to it.
		int nRxWriteSuccessCount = mRxWriteSuccessCount;

		// 分包发送数据
		for (int i = 0; i < nDataLen;) {
			int nLen = nDataLen - i;

			if(bEsService)
			{
        		if (nLen > 20)
					nLen = 20;
			}else {
        		if (nLen > 18)
					nLen = 18;
			}
			byte[] pu1Part = new byte[nLen];

			System.arraycopy(pu1Data, i, pu1Part, 0, nLen);
			i += nLen;

			gattCharRx.setValue(pu1Part);

			// 配置
			if (bWriteWithRespond || (gattCharRx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
				// Uses write with response when the caller asks for it or the characteristic lacks
				// the write-without-response property; otherwise BleConfig decides.
				gattCharRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                bUseWriteWithoutRsp = true;
				LogUtil.i(TAG, "write type default");
			} else {
				if(IsRecommandWriteTypeDefaultByModel()) {
					gattCharRx
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					LogUtil.i(TAG, "write type default");
				} else {
					gattCharRx
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					LogUtil.i(TAG, "write type no response");
				}

				bUseWriteWithoutRsp = true;
			}
			if (bUseWriteWithoutRsp) {


				// issc chunks are retried up to 3 times, 100 ms apart, and are paced afterwards by
				// a sleep instead of by acknowledgements.
				if (bEsService == false) {
					boolean bSuceess = false;
					for (int jj = 0; jj < 3; jj++) {
						if (writeCharacteristic(gattCharRx)) {
							bSuceess = true;
							break;
						}
						LogUtil.i(TAG, "Send try failed, offset " + i + " @" + GetTickCount());


						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
					if (!bSuceess) {
						LogUtil.i(TAG, "Send failed, offset " + i + " @" + GetTickCount());

						return false;
					}

				} else {
					boolean bSuceess = false;
					rxCounter++;
					LogUtil.i(TAG, "Send part%d" + rxCounter +  " at offset " + (i - nLen) + " @" + GetTickCount());

					// The first es chunk is retried up to 3 times, then waits for its own
					// acknowledgement. Each later chunk k waits, for at most 500 one-millisecond
					// sleeps, until k-1 acknowledgements have arrived since the snapshot; for
					// example, the third chunk waits for 2. The last chunk's acknowledgement is
					// not awaited before returning.
					if (rxCounter == 1) {
						for (int jj = 0; jj < 3; jj++) {
							if (writeCharacteristic(gattCharRx)) {
								bSuceess = true;
								break;
							}
							LogUtil.i(TAG, "Send try failed, offset " + (i - nLen) + " @" + GetTickCount());

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (!bSuceess) {
							LogUtil.i(TAG, "Send failed, offset " + (i-nLen) + " @" + GetTickCount());

							return false;
						}

						// 等待写入回调，最多约500ms
						int t = 500;
						for (; t > 0; t--) {
							if ((mRxWriteSuccessCount - nRxWriteSuccessCount) <= 0) {

								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								break;
							}
						}
						if (t <= 0) {
							LogUtil.i(TAG, "Send failed at part%d " + (i-nLen) + " @" + GetTickCount());

							return false;
						}
					} else {
						int t = 500;
						for (; t > 0; t--) {
							if ((mRxWriteSuccessCount - nRxWriteSuccessCount) < rxCounter - 1) {

								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								break;
							}
						}
						if (t <= 0) {
							LogUtil.i(TAG, "Send failed at part%d " + (i-nLen) + " @" + GetTickCount());

							return false;
						}



						//发送第二包以后delay后发包；
						if (bEsService) {
							// Extra pause, configured in BleConfig, before each es chunk after the
							// first.
							DelayAfterWrite();
						}

						if (writeCharacteristic(gattCharRx) == false) {
							LogUtil.i(TAG, "Send failed, offset " + (i-nLen) + " @" + GetTickCount());

							return false;
						}

					}
				}

			} else {
				if (writeCharacteristic(gattCharRx) == false) {
					LogUtil.i(TAG, "Send failed, offset " + i + " @" + GetTickCount());

					return false;
				}
			}

			try {
				if(bEsService) {
					continue;
				} else {
				    // issc pacing of about 2.6 ms per byte: 18 bytes sleep 18*2662>>10 = 46 ms,
				    // and 9 bytes sleep 23 ms. es chunks continue at once.
				    Thread.sleep(nLen * 2662 >> 10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		LogUtil.i(TAG, "SendDataSub return true " + GetTickCount());

		return true;
	}

	// True when any part of a usable connection is missing (adapter, handle, address or usable
	// flag) or an explicit disconnect has begun; otherwise it compares the last callback state.
	public boolean IsDisconnectOrError() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null
				|| mBluetoothDeviceAddress == null
				|| mBluetoothDeviceAddress.isEmpty() || mExplicitDisconnectAction || !IsCommAvaild()) {
			return true;
		}
		return mConnectStatus != BluetoothProfile.STATE_CONNECTED;
	}
	
	public void ClearRecvData() {		
		synchronized(mRecvBuffer) {
			// Moves the read index up to the write index, discarding unread bytes without touching
			// the buffer.
			mRecvBufferReadIndex = mRecvBufferWriteIndex;
		}
	}
	
	// Copies up to pu1Recv.length unread bytes out of the ring buffer and returns the count, 0
	// when empty. The indexes are advanced under the lock and the copy happens after it, with
	// slots taken modulo 4096. For example, read index 4090, write index 4100 and a 16-byte array
	// give 10 bytes, from slots 4090 to 4095 and then 0 to 3.
	public int GetRecvData(byte[] pu1Recv) {			
			

			int nLen = 0;
			int nIndex = 0;
			synchronized(mRecvBuffer) {
				nLen = mRecvBufferWriteIndex - mRecvBufferReadIndex;
				if (nLen > pu1Recv.length) {
					nLen = pu1Recv.length;
				}


				nIndex = mRecvBufferReadIndex;
				mRecvBufferReadIndex += nLen;

			}



			for (int i = 0; i < nLen; i++) {
				pu1Recv[i] = mRecvBuffer[(nIndex + i) & (mRecvBufferSize - 1)];
			}
					
			return nLen;
	}	
	
	// Appends a notification or read value to the ring buffer. Only the low bits of the write
	// index pick the slot; the full index is advanced afterwards, under the readers' lock, so
	// they see the new length and the bytes before it.
	public int EnQueueRecvData(byte[] pu1Recv) {
		int nLen = pu1Recv.length;
		
		int nIndex = mRecvBufferWriteIndex;
		
		// Worked example: write index 4094 and 4 incoming bytes fill slots 4094, 4095, 0 and 1.
		for (int i = 0; i < nLen; i++) {
			mRecvBuffer[(nIndex + i) & (mRecvBufferSize - 1)] = pu1Recv[i];			
		}
		
		synchronized(mRecvBuffer) {
			mRecvBufferWriteIndex += nLen;
		}
		return nLen;
	}	
	
	public int GetConnectID() {
		return mConnectID;
	}
	
	// In use while a send runs or a connection ID is held, that is, from connect until
	// NotifyOnDisconnected.
	public boolean IsInUse() {
		boolean bRet = false;
		if(mSendFlag) {
			bRet = true;
		}
		if(!bRet && mConnectID != 0) {
    		bRet = true;
		}

		return bRet;
	}

	// Pairing-request receiver registered by connect and unregistered by whichever notifier runs
	// first.
	private BroadcastReceiver receiver;

	// Serialises use of mBluetoothGatt against close and the reconnect thread, which set it to
	// null. readCharacteristic, writeCharacteristic, setCharacteristicNotification and
	// getSupportedGattServices check the handle again inside it.
	private final Object mResetGattLock = new Object();
}
