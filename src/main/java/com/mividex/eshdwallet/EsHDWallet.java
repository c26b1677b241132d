/*
 * Wraps a Bluetooth hardware wallet behind one shared instance. The connect calls find or build an
 * EsDevice through EsDeviceManager, attach a single state forwarder to it and report the outcome.
 * Key export, signing and PIN calls go to native methods from the eshdwallet library. Connect,
 * export, sign and PIN requests all queue on one worker thread, so they run one at a time in call
 * order. Each result reaches the caller on the main thread through postResult, and device state
 * changes go to the one registered IEsDeviceState.
 */
package com.mividex.eshdwallet;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mividex.transmit.EsBluetoothDevice;
import com.mividex.transmit.EsDevice;
import com.mividex.transmit.EsDeviceDescriptor;
import com.mividex.transmit.EsDeviceInfo;
import com.mividex.transmit.EsDeviceManager;
import com.mividex.transmit.EsDeviceScanner;
import com.mividex.transmit.EsException;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能：封装对EsCC的操作
 */
public class EsHDWallet implements IEsHDWallet {

    /**
     * Application context from getInstance, so the shared instance never holds an Activity.
     */
    private Context mContext;

    private EsDeviceManager mDeviceManager;

    /**
     * Device of the last connect. Each connect replaces it, and disconnect sets it to null only
     * when it was connected.
     */
    private EsDevice mDevice;

    private static EsHDWallet sEsHDWallet;

    /**
     * Holds the single device state listener and is created on first use by getListenerInfo.
     */
    private ListenerInfo mListenerInfo;

    private Handler mUIHandler;

    /**
     * One worker thread, so a signData call queued right after connect starts only once connect
     * has finished.
     */
    private ExecutorService mWorkExecutor = Executors.newSingleThreadExecutor();

    private static final String TAG = EsHDWallet.class.getSimpleName();

    /**
     * Forwards state changes of mDevice to the registered listener on whatever thread the device
     * reports them. States other than 0, 2, 4 and 5 are ignored.
     */
    private EsDevice.OnStateChangeListener mEsDeviceStateListener = new EsDevice.OnStateChangeListener() {
        @Override
        public void onStateChange(int oldState, EsDevice device) {
            // With no listener registered, events are dropped instead of creating a ListenerInfo
            // here. The listener is read once, as removeDeviceStateListener may clear it meanwhile.
            ListenerInfo listenerInfo = mListenerInfo;
            IEsDeviceState listener = listenerInfo == null ? null : listenerInfo.mDeviceStateListener;
            if(listener == null){
                return;
            }
            switch (device.getState()){
                case 0: // disconnected
                    listener.disConnected();
                    break;
                case 2: // connected
                    listener.connected();
                    break;
                case 4: // authenticating
                    // Reads the pairing number from the current mDevice rather than from the
                    // device argument.
                    String pairingNumber = ((EsBluetoothDevice)mDevice).getPairingNumber();
                    listener.authenticating(pairingNumber);
                    break;
                case 5: // authenticated
                    listener.authenticated();
                    break;
                default:
                    break;
            }
        }
    };

    static {
        // Runs when the class is first used, and the native Es* methods below are bound through
        // this library.
        System.loadLibrary("eshdwallet");
    }

    private EsHDWallet(Context context){
        mContext = context;
        mUIHandler = new Handler(mContext.getMainLooper());
        mDeviceManager = EsDeviceManager.getInstance(mContext);
    }

    /**
     * Only the first context passed is used, and later calls get the same instance whatever
     * context they pass.
     */
    public static EsHDWallet getInstance(Context context){
        if(sEsHDWallet == null) {
            synchronized(EsHDWallet.class) {
                if(sEsHDWallet == null){
                    sEsHDWallet = new EsHDWallet(context.getApplicationContext());
                }
            }
        }
        return sEsHDWallet;
    }

    private EsHDWallet.ListenerInfo getListenerInfo() {
        if (mListenerInfo != null) {
            return mListenerInfo;
        }

        mListenerInfo = new EsHDWallet.ListenerInfo();
        return mListenerInfo;
    }

    /**
     * Replaces any earlier listener, since only one is kept. Registering does not touch the
     * device, because connect attaches the forwarder.
     */
    public void addOnDeviceStateListener(IEsDeviceState listener){
        getListenerInfo().mDeviceStateListener = listener;
    }

    /**
     * Only acts when a device exists. With no device, the listener stays registered and keeps
     * getting events once a connect attaches the forwarder.
     */
    public void removeDeviceStateListener(){
        if(mDevice != null){
            mDevice.removeStateListener(mEsDeviceStateListener);
            getListenerInfo().mDeviceStateListener = null;
        }
    }

    @Override
    public void connect(final String sn, final OnResponseListener<Boolean> responseListener) {
        if(TextUtils.isEmpty(sn)) {
            postResult(responseListener, ERROR_INVALID_PARAM, false);
            return;
        }

        mWorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // When already connected to a device whose name equals sn, it reports success
                // without scanning. A different connected device is disconnected first.
                if(mDevice != null && mDevice.isConnected()) {
                    if(((EsBluetoothDevice) mDevice).getDeviceInfo().getName().equals(sn)){
                        postResult(responseListener, ERROR_NO_ERROR, true);
                        return;
                    }else{
                        mDevice.disconnect();
                    }
                }
                Log.i(TAG, "start find device");
                EsDeviceScanner scanner = EsDeviceScanner.createScanner(mContext);
                // Blocks the worker thread for the scan, which is given a limit of 10000.
                EsDeviceInfo info = scanner.getDeviceInfoByData(new String(sn.getBytes()), 10000);
                Log.i(TAG, "stop find device");
                if(info == null) {
                    // A scan that finds nothing is reported twice: to the state listener through
                    // connectFailed and to the caller as ERROR_NO_DEVICE.
                    if(getListenerInfo() != null && getListenerInfo().mDeviceStateListener != null){
                        getListenerInfo().mDeviceStateListener.connectFailed("device not found");
                    }
                    postResult(responseListener, ERROR_NO_DEVICE, false);
                    return;
                }

                // Replaces mDevice, and the state listener is attached before connecting so the
                // connect transition is reported. The old device no longer reports.
                if(mDevice != null) {
                    mDevice.removeStateListener(mEsDeviceStateListener);
                }
                mDevice = mDeviceManager.createDevice(new EsDeviceDescriptor(EsDeviceDescriptor.TYPE_BLUETOOTH, info));
                mDevice.addStateListener(mEsDeviceStateListener);

                // Blocks the worker until the device answers. The boolean becomes both the result
                // value and the choice between ERROR_NO_ERROR and ERROR_CONNECT_FAILED.
                boolean result = mDevice.connect();

                postResult(responseListener, result ? ERROR_NO_ERROR : ERROR_CONNECT_FAILED, result);
            }
        });
    }


    @Override
    public void connect(final BluetoothDevice bluetoothDevice, final byte [] scanRecord,
                        final OnResponseListener<Boolean> responseListener){
        mWorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the worker, so even this error reaches the caller asynchronously on
                // the main thread.
                if(bluetoothDevice == null){
                    postResult(responseListener, ERROR_INVALID_PARAM, false);
                    return;
                }

                EsDeviceInfo esDeviceInfo;
                if(scanRecord != null){
                    esDeviceInfo = EsDeviceInfo.create(bluetoothDevice, 0, scanRecord);
                }else{
                    esDeviceInfo = EsDeviceInfo.create(bluetoothDevice);
                }

                // A connected device is dropped first, as connect by sn does, and no longer reports.
                if(mDevice != null) {
                    if(mDevice.isConnected()) {
                        mDevice.disconnect();
                    }
                    mDevice.removeStateListener(mEsDeviceStateListener);
                }
                mDevice = mDeviceManager.createDevice(new EsDeviceDescriptor(EsDeviceDescriptor.TYPE_BLUETOOTH, esDeviceInfo));
                mDevice.addStateListener(mEsDeviceStateListener);
                boolean result = mDevice.connect();

                postResult(responseListener, result ? ERROR_NO_ERROR : ERROR_CONNECT_FAILED, result);
            }
        });
    }

    @Override
    public void disconnect(){
        if(mDevice != null && mDevice.isConnected()) {
            mDevice.disconnect();
            mDevice = null;
        }
    }

    @Override
    public void exportPublicKey(final String keyPath, final int pubKeyFormat,
                                final OnResponseListener<EsData> responseListener){
        mWorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Buffer size grows with keyPath: 128 bytes for each piece that keyPath.split("|")
                // returns. outputSize[0] tells the native side that capacity.
                byte [] output = new byte[keyPath.split("|").length * 128];
                int [] outputSize = new int[1];
                outputSize[0] = output.length;
                // The native call sets outputSize[0] to the length written. Only a zero result
                // copies that many bytes, so pubKey is null on any error.
                int result = EsExportPublicKey(keyPath, pubKeyFormat, output, outputSize);
                EsData pubKey = null;
                // The raw native code goes through EsException to get the inner code that
                // convertErrorCode expects.
                int error = new EsException(result).getInnerErrorCode();
                if(result == 0) {
                    pubKey = new EsData(Arrays.copyOfRange(output, 0, outputSize[0]));
                }

                postResult(responseListener, convertErrorCode(error), pubKey);
            }
        });
    }

    @Override
    public void signData(final String message, final String mainKeyPath, final String changeKeyPath,
                         final OnResponseListener<EsData> responseListener){
        mWorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The buffer holds 4096 bytes, but the native side is told 2048 through
                // outputSize. On success the copy is trimmed to the length it writes back.
                byte [] output = new byte[4096];
                int [] outputSize = new int[1];
                outputSize[0] = output.length / 2;
                // message.length() counts UTF-16 chars, not encoded bytes.
                int result = EsSignData(message, message.length(), mainKeyPath, changeKeyPath, output, outputSize);
                EsData signData = null;
                int error = new EsException(result).getInnerErrorCode();
                if(result == 0) {
                    signData = new EsData(Arrays.copyOfRange(output, 0, outputSize[0]));
                }

                postResult(responseListener, convertErrorCode(error), signData);
            }
        });
    }

    @Override
    public void verifyPin(final OnResponseListener<Boolean> responseListener){
        mWorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int result = EsVerifyPin();
                int error = new EsException(result).getInnerErrorCode();
                // Success is judged by the inner code being 0, and the boolean result mirrors it.
                postResult(responseListener, convertErrorCode(error), error == 0);
            }
        });
    }

    @Override
    public void changePin(final OnResponseListener<Boolean> responseListener){
        mWorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int result = EsChangePin();
                int error = new EsException(result).getInnerErrorCode();
                postResult(responseListener, convertErrorCode(error), error == 0);
            }
        });
    }

    /**
     * Hands every response to the main thread. The listener is called without a null check, so
     * callers must pass one.
     */
    private <T> void postResult(final OnResponseListener<T> listener,
                                final int error, final T result) {
        if(mUIHandler == null){
            mUIHandler = new Handler(Looper.getMainLooper());
        }

        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.response(error, result);
            }
        });
    }

    // Maps the device's inner error codes to the public ERROR_* codes
    private int convertErrorCode(int innerErrorCode) {
        // Codes are matched exactly, and several groups share one public code. For example,
        // -530488375 gives ERROR_INVALID_PIN and -530485255 gives ERROR_OPERATION_TIMEOUT.
        switch (innerErrorCode) {
            case 0:
                return ERROR_NO_ERROR;

            case -530574080:
            case -530574079:
            case -530574078:
            case -530574077:
            case -530574076:
            case -530574075:
            case -530574074:
            case -530574073:
            case -530574072:
            case -530574071:
            case -530574070:
            case -530574069:
            case -530573568:
            case -530573567:
            case -530573566:
            case -530573565:
            case -530573311:
                return ERROR_CONNECT_FAILED;

            case -530567164:
            case -530567163:
            case -530567154:
            case -530486908:
            case -530486651:
                return ERROR_INVALID_PARAM;

            case -530567161:
            case -530485256:
                return ERROR_OPERATION_FAILED;

            case -530567156:
            case -530567150:
            case -530567149:
            case -530567147:
            case -530486910:
            case -530486907:
            case -530486906:
            case -530486905:
            case -530486904:
            case -530486656:
            case -530486655:
            case -530486652:
            case -530486650:
            case -530486648:
            case -530486528:
            case -530486016:
            case -530485760:
            case -530485264:
            case -530485250:
            case -530485249:
            case 1616928771:
                return ERROR_OPERATION_FAILED;

            case -530488384:
            case -530486909:
                return ERROR_PIN_LOCK;

            case -530488383:
            case -530488382:
            case -530488381:
            case -530488380:
            case -530488379:
            case -530488378:
            case -530488377:
            case -530488376:
            case -530488375:
            case -530488374:
            case -530488373:
            case -530488372:
            case -530488371:
            case -530488370:
            case -530488369:
                return ERROR_INVALID_PIN;

            case -530485269:
                return ERROR_INVALID_SIGN_MESSAGE;

            case -530485255:
            case -530485253:
                return ERROR_OPERATION_TIMEOUT;
        }

        // Any code not listed, including every positive code except 1616928771, ends here.
        return ERROR_UNKNOWN;
    }

    /******** JNI ********/
    public native int EsSignData(String message, int messageLen, String mainKeyPath, String changeKeyPath, byte[] signData, int[] signDataLen);

    /**
     * The Java caller reads PubkeyLen[0] back as the number of bytes in pubkey.
     */
    public native int EsExportPublicKey(String keyPath, int pubkeyFormat, byte[] pubkey, int[] PubkeyLen);

    /**
     * Returns a raw code, which verifyPin converts through EsException and convertErrorCode.
     */
    public native int EsVerifyPin();

    /**
     * Returns a raw code handled the same way as EsVerifyPin by changePin.
     */
    public native int EsChangePin();
    /******** JNI ********/

    static class ListenerInfo {
        /**
         * Set by addOnDeviceStateListener, cleared by removeDeviceStateListener, and read by the
         * forwarder and by connect by sn.
         */
        protected IEsDeviceState mDeviceStateListener;
    }
}
