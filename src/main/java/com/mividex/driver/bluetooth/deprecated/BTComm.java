/*
 * Exposes one shared entry point for a Bluetooth serial link, exchanging APDUs through
 * esBluetoothProtocol. init calls the native provider once and prepares the shared BlueToothOper.
 * BluetoothOpenCommunication starts listening and BluetoothCloseCommunication tears the link down.
 * The static IsBlueKeyConnected and SerialSendData use the same static BlueToothOper field. init
 * must run before setCallfuc, makeDiscoverable or opening.
 */
package com.mividex.driver.bluetooth.deprecated;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.mividex.driver.Native;

public class BTComm {

    /**
     * While true, init calls the native provider; release clears it, so later init calls skip the
     * native step.
     */
    private boolean m_bLoadLib = true;
    /**
     * Static so the static query and send methods can reach it; nulled by
     * BluetoothCloseCommunication.
     */
    private static BlueToothOper m_pBlueToothOper = null;
    /**
     * Set by BluetoothOpenCommunication; BluetoothCloseCommunication does nothing until it is set.
     */
    private boolean m_flagBTOpenCommunication = false;
    private Context mContext = null;
    private static BTComm sBTComm = null;

    public static final int BTM_SLOT = 7;

    /**
     * A null callback is ignored. Otherwise init must have run, since the operator is used without
     * a null check.
     */
    public void setCallfuc(BtConnectedCallBack cb)
    {
        if (cb == null)
        {
            return;
        }

        m_pBlueToothOper.setCallBack(cb);
    }


    public static BTComm getInstance() {
        if (null == sBTComm) {
            synchronized (BTComm.class) {
                if (null == sBTComm) {
                    sBTComm = new BTComm();
                }
            }
        }
        return sBTComm;
    }
    private BTComm() {
    }

    /**
     * Synchronized with open, close and release so they cannot interleave with setup.
     */
    public synchronized void init(Context context) {
        if (m_bLoadLib) {
            Native.esBTDriverInitProvider();
            m_bLoadLib = true;
        }
        mContext = context;

        // Creates and initialises the operator only when none is held, on first use or after
        // BluetoothCloseCommunication nulled it.
        if (null == m_pBlueToothOper) {
            m_pBlueToothOper = BlueToothOper.getInstance();
            m_pBlueToothOper.init(context);
        }

    }

    /**
     * Uses the context given to init to ask for a 300-second discoverable window, only when the
     * adapter is not already connectable and discoverable.
     */
    public void makeDiscoverable() {
        if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                    300);
            mContext.startActivity(discoverableIntent);
        }
    }

    /**
     * The received length comes back in pnRecvLen[0], as ExcuteAPDU reads it.
     */
    public synchronized int SendApdu(byte[] ps1Send, int nSendLen,
            byte[] ps1Recv, int[] pnRecvLen) {


		int nRet = 0;

		nRet = esBluetoothProtocol
				.getInstance()
				.SendApdu(ps1Send, nSendLen, ps1Recv, pnRecvLen);
		
		return  nRet;
    }

    /**
     * Keeps m_pBlueToothOper set, so a following init skips BlueToothOper.init.
     */
    public synchronized void release(){
        if (null != m_pBlueToothOper)
        {
            m_pBlueToothOper.release();
        }

        mContext = null;
        m_bLoadLib = false;
    }

//
//	 触发连接蓝牙设备.
//	 @return 一个正确的蓝牙设备被连接则返回真（true），否则为假（false）.
//
	 public synchronized boolean ConnectBlueDev() {

	 	if (m_pBlueToothOper == null) {
          return false;
         }
		// Returns true once listening has started, not once a device has connected.
		return  m_pBlueToothOper.ConnectBlueDev();
	}
	
//	
//	 当前是否已经连接好了蓝牙设备.
//	 return 如果当前已经连接好了蓝牙连接，则返回true，否则为false.
//	 
	public static boolean IsBlueKeyConnected() {

		// Read once: a concurrent close may clear the shared field.
		BlueToothOper oper = m_pBlueToothOper;
		if (oper == null) {
			return false;
		}
		// ConnectedStates gives -1 without a service, which never equals STATE_CONNECTED.
		return  (oper.ConnectedStates() == BluetoothChatService.STATE_CONNECTED);
		
	}
	
//	
//	 断开对蓝牙的连接.
//	 
	public synchronized void DisConnectBlueKey() {
		if (m_pBlueToothOper == null) {
			return ;
		}
		m_pBlueToothOper.DisConnectDev();
	}
	
//	 
//	 如果蓝牙设备暂停，再次打开它.
//	 return 如果去通讯接口成功，则返回true，否则为false.
//	 
	public synchronized boolean BluetoothOpenCommunication()
	{
		// If communication is open and the link is up, it returns at once without restarting the
		// listener.
		if (m_flagBTOpenCommunication) {
			if (IsBlueKeyConnected()) {
				return true;
			}
		}
		
    	if (m_pBlueToothOper == null) {
           return false;
        }
    	m_flagBTOpenCommunication = true;

//		触发蓝牙连接.
		// 获取蓝牙适配器
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// When the adapter is off it is only switched on. The operator's receiver then calls
		// ConnectBlueDev on STATE_ON, so true here does not mean connected.
		if (!adapter.isEnabled()) {
				adapter.enable();
		} else
			ConnectBlueDev();
		return  true;
	}
	
//	 
//	 暂停蓝牙设备.
//	 
	public synchronized void BluetoothCloseCommunication()
	{
		if (!m_flagBTOpenCommunication) {
			return ;
		}
		//		断开对蓝牙的连接.
		DisConnectBlueKey();
		// release unregisters the receiver. The null that follows makes SerialSendData return -1
		// and IsBlueKeyConnected false until init runs again.
		m_pBlueToothOper.release();
		m_pBlueToothOper = null;
		m_flagBTOpenCommunication = false;
	}
	
//	 
//	 发送数据.
//	 @param ps1Send 要发送的数据.
//	 @param nLen 数据长度.
//	 
	public static synchronized int SerialSendData(byte[] ps1Send, int nLen) {

		// Read once: the close runs under the instance lock, not this class lock.
		BlueToothOper oper = m_pBlueToothOper;
		// Returns -1 without an operator, otherwise the sent length or -1 from SendData.
		if (oper == null) {
			return -1;
		}
    	
    	return  oper.SendData(ps1Send,  nLen);
    }

    static int s_nSlot = 0;
    static int s_nSendLen = 0;
    static int s_nRecvLen = 0;
    /**
     * Both buffers are 8192 bytes. A caller fills s_ps1Send and s_nSendLen before ExcuteAPDU.
     */
    final static byte[] s_ps1Send = new byte[8192];
    final static byte[] s_ps1Recv = new byte[8192];
    static int[] s_pnRecvLenTmp = new int[]{0};

    static int ExcuteAPDU() {
        int nRet = 0;

        nRet = esBluetoothProtocol
                .getInstance()
                .SendApdu(s_ps1Send, s_nSendLen, s_ps1Recv, s_pnRecvLenTmp);
        // Copies the out-parameter into s_nRecvLen so callers read it from a plain static field.
        s_nRecvLen = s_pnRecvLenTmp[0];

        return  nRet;
    }
}
