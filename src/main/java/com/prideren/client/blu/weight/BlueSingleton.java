/*
 * Holds one shared Bluetooth LE scanner and forwards the devices it finds to a handler.
 * getInstance creates the instance on first use and, on every call, replaces the static handler
 * that receives results. scanLeDevice starts or stops scanning through the adapter of the given
 * activity, and each result whose name contains "scale" in any case is posted as message 110 with
 * the device, rssi and scan record. Scanning, connected and once-linked flags live here, along
 * with a static busy flag guarded by the class lock.
 */
package com.prideren.client.blu.weight;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.prideren.client.activity.WeightSuperviseActivity;

/**
 * 
 * 类名称：BlueSingleton 类描述：做蓝牙中连接管理中的单例
 */
@SuppressLint("NewApi")
public class BlueSingleton {
	private BluetoothAdapter mBluetoothAdapter;
	private ServiceConnection mServiceConnection;
	private WeightSuperviseActivity scanActivity;
	private final int SEARCH_DEVICE = 100;
	private static final int SCAN_PERIOD = 30000;
	private static Handler mHandler;
	private BlueSingleton() {
	}

	private static BlueSingleton uniqueInstance = null;

	/**
	 * 获取唯一实列
	 */
	public static BlueSingleton getInstance(Handler handler) {
		if (null == uniqueInstance) {
			uniqueInstance = new BlueSingleton();
		}
		// The latest caller's handler replaces any earlier one, so results from a scan already
		// running go to it.
		mHandler=handler;
		return uniqueInstance;
	}

	private boolean mConnected = false;
	private boolean mScanning = false;
	private boolean oncelinked=false;

	/**
	 * 搜索蓝牙
	 */
	public void scanLeDevice(final boolean enable,WeightSuperviseActivity activity,ServiceConnection mServiceConnection) {
		this.scanActivity=activity;
		this.mServiceConnection=mServiceConnection;
		BluetoothManager bluetoothManager=(BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter=bluetoothManager.getAdapter();
		if (enable) {
			// Each new scan clears oncelinked; only setmConnected(true) sets it again.
			oncelinked=false;
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	// 退出操作
	public void linkout() {
		// Stops only a scan that is running while nothing is connected, and otherwise does
		// nothing. It reuses the activity and connection saved by the last scanLeDevice call, so
		// one must have run first.
		if (!mScanning || mConnected) {	
			return;
		}
		scanLeDevice(false,scanActivity,mServiceConnection);
	}

	/**
	 * 获取当前扫描状态
	 */
	public boolean getmScanning() {
		return mScanning;
	}

	/**
	 * 设置当前的扫描状态
	 */
	public void setmScanning(boolean mScanning) {
		this.mScanning = mScanning;
	}

	/**
	 * 获取当前是否连接上蓝牙
	 */
	public boolean getmConnected() {
		return mConnected;
	}

	/**
	 * 连接上蓝牙
	 */
	public void setmConnected(boolean mConnected) {
		if(mConnected){
			// Once a connection is reported, oncelinked stays true until the next scan starts.
			oncelinked=true;
		}
		this.mConnected = mConnected;
	}

	/**
	 * BLE搜索的回调函数
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// The runnable is run directly on the scan callback's thread; the handler then carries
			// the message to its own looper.
			Runnable rn=new Runnable() {	
				@Override
				public void run() {
					// Devices with no name are skipped, as are names without "scale", e.g. "Mi
					// Scale" passes and "Band" does not.
					if(device.getName()!=null&&device.getName().toLowerCase().contains("scale")){
						// 找到蓝牙设备并更新
						Message msg = mHandler.obtainMessage();
						msg.what = 110;
						Bundle b = new Bundle();
						b.putParcelable("device", device);
						b.putInt("rssi", rssi);
						b.putByteArray("scanRecord", scanRecord);
						msg.setData(b);
						mHandler.sendMessage(msg);		
					}
				}
			};
			rn.run();
		}
	};

	static boolean isdoings=false;
	public void setmServiceConnection(ServiceConnection mServiceConnection) {
		this.mServiceConnection = mServiceConnection;
	}
	/**
	 * Both accessors are static and synchronized on the class, so every caller shares the flag
	 * under one lock.
	 */
	public synchronized static boolean isIsdoing() {
		return isdoings;
	}
	public synchronized static void setIsdoing(boolean isdoing) {
		BlueSingleton.isdoings = isdoing;
	}

}
