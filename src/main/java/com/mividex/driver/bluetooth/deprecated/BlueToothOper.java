/*
 * Owns the chat service that listens for and carries the serial link, and keeps it in step with
 * system Bluetooth broadcasts. init registers the receiver and, only if an adapter exists, creates
 * the service. The receiver then starts listening when the adapter turns on and stops when it
 * turns off or bonding fails. After an ACL disconnect it listens again unless it is still linked
 * to another device. The handler shows the service's toast messages, and release unregisters the
 * receiver.
 */
package com.mividex.driver.bluetooth.deprecated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;


class BlueToothOper
{

	private  final String TAG = "BluetoothOper";
	private final boolean D = false;

	/**
	 * Same value and bundle key as the service's MESSAGE_TOAST and TOAST, which SendMsg uses, so
	 * the handler can decode them.
	 */
	public static final int MESSAGE_TOAST = 5;

	public static final String TOAST = "toast";

	private BluetoothAdapter adapter = null;
	
	private BluetoothChatService m_blueService = null;
		
	private Context m_contextUI = null;

	private static BlueToothOper mBtOper = null;

	static BlueToothOper getInstance() {
		if (null == mBtOper) {
			synchronized (BlueToothOper.class) {
				if (null == mBtOper) {
					mBtOper = new BlueToothOper();
				}
			}
		}

		return mBtOper;
	}
	private BlueToothOper()
	{
	}


	void init( Context context )
	{

		// The receiver is registered on the application context, and release unregisters it
		// through this same field.
		m_contextUI = context.getApplicationContext();
		adapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Registered before the adapter check, so isRegistered is true even without Bluetooth and
		// release still unregisters.
		m_contextUI.getApplicationContext().registerReceiver(mReceiver, filter);
		isRegistered = true;
		// If the adapter is null, then Bluetooth is not supported
		if (adapter == null) {
			// The service then stays null, so ConnectedStates and SendData return -1.
			return;
		}

		m_blueService = new BluetoothChatService( mHandler );
	}

	void release()
	{

		// The flag keeps a repeated release from unregistering twice, which unregisterReceiver
		// rejects with an exception.
		if (isRegistered) {
			m_contextUI.unregisterReceiver(mReceiver);
			isRegistered = false;
		}
		// After this, MyShowMessage and the toast handler show nothing.
		m_contextUI = null;

	}

	private boolean isRegistered = false;

	void ensureDiscoverable() {// 请求设为可发现模式

		// Asks for 300 seconds of discoverability only when the adapter is not already in that
		// mode.
		if (adapter.getScanMode() !=
				BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
					300);
			// m_contextUI is the application context, which starts activities only in a new task.
			discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_contextUI.startActivity(discoverableIntent);
		}
	}


	void MyShowMessage( String strMsg ) {

		if (m_contextUI != null)
		{
			Toast.makeText(m_contextUI, strMsg, Toast.LENGTH_SHORT).show();
		}
	}

	void setCallBack(BtConnectedCallBack cb)
	{
		m_blueService.setCallBack(cb);
	}

	boolean ConnectBlueDev(  ) {

		// start() cancels any running connection thread and begins accepting on a background
		// thread, so the true result only means listening began.
		m_blueService.start();
		return true;
	}

	// 断开蓝牙设备
	int  DisConnectDev() {
		
		// stop() closes both threads, drops pending polls and sets STATE_NONE. The lost-connection
		// path then reports the drop without listening again.
		m_blueService.stop();

		return 0;
	}
	


//	  获取当前蓝牙连接状态
	int  ConnectedStates()
	{
		if (m_blueService == null)
		{
			return -1;
		}
		
	    // One of the service states 0 to 4, for example 3 when connected.
	    return m_blueService.getState();
	}
	
//	       从设备上获取数据（未实现，始终返回0）.
//		   @param pRecvData 用于获取数据的缓存.
//		   @param nRecvLen 接受数据长度.
//		   @param nWaitMs 超时时间 (毫秒).
//		   
	int  RecvData(byte[] pRecvData, int nRecvLen, int nWaitMs) {

		return 0;
	}
	
//		   
//		   @param pSendData 要发送的数据.
//		   @param nSendLen 数据长度.
//		   @return 返回真的数据长度或错误代码.
//		   
	int  SendData(byte[] pSendData, int nSendLen) {
		if (m_blueService == null)
		{
			return -1;
		}
		
		// write fails when the link is not connected or the stream throws; sending 16 bytes
		// returns 16, a failure returns -1.
		return m_blueService.write(pSendData, 0, nSendLen) ? nSendLen : -1;
	}
	
	// 处理UI的消息
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Only toast messages are handled; any other what value is ignored.
			switch (msg.what) {
			case MESSAGE_TOAST:
				if (m_contextUI != null)
				{
					Toast.makeText(m_contextUI.getApplicationContext(), msg.getData().getString(TOAST),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	// 蓝牙开关广播
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra gives -1, which matches neither case and does nothing.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					DisConnectDev();
					break;
				case BluetoothAdapter.STATE_ON:
					// BTComm.BluetoothOpenCommunication depends on this call after it enables the
					// adapter.
					ConnectBlueDev();
					break;
				}
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				// 扫描模式变化不做处理
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				// An ACL disconnect restarts listening for the next connection, unless the serial
				// link is up with a device other than the one that left.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Restarting through ConnectBlueDev cancels the existing connection thread before
				// accepting again.
				if (m_blueService.getState() != BluetoothChatService.STATE_CONNECTED
						|| m_blueService.mConnectDevice.equals(device)) {
					ConnectBlueDev();
				}
			} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				String EXTRA_BOND_STATE = BluetoothDevice.EXTRA_BOND_STATE;
				String EXTRA_PREVIOUS_BOND_STATE = BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE;

				// 当前配对状态
				int BOND_STATE = intent.getIntExtra(EXTRA_BOND_STATE, -1);
				// 之前配对状态
				int PREVIOUS_BOND_STATE = intent.getIntExtra(
						EXTRA_PREVIOUS_BOND_STATE, -1);

				int BOND_STATE_NONE = BluetoothDevice.BOND_NONE;
				int PREVIOUS_BOND_STATE_BONDING = BluetoothDevice.BOND_BONDING;

				// Only a BONDING to NONE change, a failed or cancelled pairing, stops the service;
				// BONDING to BONDED does nothing.
				if ((PREVIOUS_BOND_STATE == PREVIOUS_BOND_STATE_BONDING)
						&& (BOND_STATE == BOND_STATE_NONE)) {
					DisConnectDev();
				}
			}
		}
	};
	
};
