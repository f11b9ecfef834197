/*
 * Static helpers that report whether the device declares Bluetooth LE support and fetch the system
 * Bluetooth manager; the private constructor keeps the class from being instantiated.
 */
package com.prideren.client.blu.weight.util;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtil {
	/**
	 * desc:判断该设备是否支持ble低功耗蓝牙特性
	 */
	public static boolean isBLESupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	/**
	 * desc:初始化蓝牙管理器
	 */
	public static BluetoothManager getManager(Context context) {
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	private BleUtil() {
		// never call this
	}
}
