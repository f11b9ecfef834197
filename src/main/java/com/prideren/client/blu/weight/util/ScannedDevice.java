/*
 * Pairs a Bluetooth device found by a scan with its signal strength. It fixes the display name
 * once, at construction: the device name if it is non-empty, otherwise the address, otherwise the
 * fixed unknown label.
 */
package com.prideren.client.blu.weight.util;

import android.bluetooth.BluetoothDevice;

/**
 * 
 * 类名称：ScannedDevice
 * 类描述：   扫描到的蓝牙设备及其信号强度
 */
public class ScannedDevice {
	private static final String UNKNOWN = "未知设备";
	private BluetoothDevice mDevice;
	private int mRssi;
	private String mDisplayName;

	public ScannedDevice(BluetoothDevice device, int rssi) {
		mDevice = device;
		mRssi = rssi;
		// 有些设备没有设置名字，此时显示其地址
		mDisplayName = device.getName();
		if (mDisplayName == null || mDisplayName.length() == 0) {
			mDisplayName = device.getAddress() != null ? device.getAddress() : UNKNOWN;
		}
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public int getRssi() {
		return mRssi;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
