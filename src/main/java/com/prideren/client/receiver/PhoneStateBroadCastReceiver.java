/*
 * On each broadcast, reads the current call state from TelephonyManager. Only when
 * MainActivity.isConnect is true does it send a SendData.phoneAlarm packet through
 * MainActivity.manager. The second argument marks the state: 0 for idle, 2 for off-hook and 1 for
 * ringing. Ringing sends the caller's number, and the other states send a state label.
 */
package com.prideren.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.example.b018test.minterface.SendData;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.application.MyApplication;

public class PhoneStateBroadCastReceiver extends BroadcastReceiver {
	/**
	 * Static, so it keeps the last ringing number across receiver instances. It may be null when
	 * the intent has no incoming_number extra.
	 */
	private static String mIncomingNumber = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 将当前通话状态发送给已连接的设备
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The state comes from TelephonyManager, not from the intent, so any broadcast sends the
		// current state.
		switch (tManager.getCallState()) {
		case TelephonyManager.CALL_STATE_IDLE:
			if (MainActivity.isConnect) {
				MainActivity.manager.sendValue(
						SendData.phoneAlarm(3, 0,
								"CALL_STATE_IDLE", MyApplication.getContext()));
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (MainActivity.isConnect) {
				MainActivity.manager.sendValue(
						SendData.phoneAlarm(3, 2,
								"CALL_STATE_OFFHOOK", MyApplication.getContext()));
			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			mIncomingNumber = intent.getStringExtra("incoming_number");
			Log.e("CallPhone-->", String.valueOf(mIncomingNumber));
			if (MainActivity.isConnect) {
				MainActivity.manager
						.sendValue(SendData.phoneAlarm(3, 1,
								mIncomingNumber, MyApplication.getContext()));
			}
			break;
		}
	}

}
