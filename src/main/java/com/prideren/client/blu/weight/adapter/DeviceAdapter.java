/*
 * Shows scanned Bluetooth devices in a list ordered from strongest to weakest signal. update
 * ignores null devices, null addresses and devices already listed by address; otherwise it adds
 * the device, re-sorts the backing list in place and refreshes the view. getView fills each row
 * with the name, the MAC without colons and the RSSI, and marks the row whose address matches
 * mDevice as connected, calling the activity's changeDialog each time that row is drawn.
 */
package com.prideren.client.blu.weight.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.activity.WeightSuperviseActivity;
import com.prideren.client.blu.weight.util.ScannedDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类名称：DeviceAdapter
 * 类描述：   蓝牙搜索适配器，搜索出来的蓝牙设备的适配器
 */
public class DeviceAdapter extends ArrayAdapter<ScannedDevice> {
    private int mResId;
    private LayoutInflater mInflater;
    public List<ScannedDevice> mList;
    private final static String PREFIX_RSSI = "RSSI:";
    /**
     * Set from outside; while it is null no row is marked as connected.
     */
    public BluetoothDevice mDevice;
    private WeightSuperviseActivity activity;

    public DeviceAdapter(WeightSuperviseActivity activity, Context context, int resId, List<ScannedDevice> objects) {
        super(context, resId, objects);
        this.activity = activity;
        this.mResId = resId;
        // The same list object is given to super, so changes made through mList are what the
        // adapter displays.
        this.mList = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScannedDevice item = getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(mResId, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.device_name);
        if (mDevice != null && mDevice.getAddress().equals(item.getDevice().getAddress())) {
            tv.setText(item.getDisplayName() + "已连接 ");
            tv.setTextColor(Color.RED);
            convertView.setBackgroundColor(Color.rgb(222, 222, 222));
            // Runs on every bind of the connected row, so it can fire many times as the list
            // refreshes or scrolls.
            activity.changeDialog();
        } else {
            tv.setText(item.getDisplayName());
            tv.setTextColor(Color.BLACK);
            convertView.setBackgroundColor(Color.rgb(255, 255, 255));
        }
        tv = (TextView) convertView.findViewById(R.id.device_address);
        // For example "AA:BB:CC:DD:EE:FF" is shown as "mac:AABBCCDDEEFF".
        String deviceMac = item.getDevice().getAddress().replace(":", "");
        tv.setText("mac:" + deviceMac);
        tv = (TextView) convertView.findViewById(R.id.device_rssi);
        tv.setText(PREFIX_RSSI + Integer.toString(item.getRssi()));
        return convertView;
    }

    /**
     * 增加蓝牙设备，并按信号强度从强到弱排序
     */
    public void update(BluetoothDevice newDevice, int rssi, byte[] scanRecord) {
        if (newDevice == null || newDevice.getAddress() == null) {
            return;
        }
        boolean deviceFound = false;
        for (ScannedDevice listDev : mList) {
            // Duplicates are matched by address only, and the stored rssi of a device already
            // listed is left as it was.
            if (newDevice.getAddress().equals(listDev.getDevice().getAddress())) {
                deviceFound = true;
                break;
            }
        }
        if (!deviceFound) {
            mList.add(new ScannedDevice(newDevice, rssi));
            // Insertion sort: each device goes before the first entry with a weaker rssi, or at
            // the end, so equal values keep their order. For example [-50, -70] plus -60 becomes
            // [-50, -70, -60]; -50 goes first, -70 is appended, and -60 goes before -70, giving
            // [-50, -60, -70].
            List<ScannedDevice> tempList = new ArrayList<ScannedDevice>();
            for (int i = 0; i < mList.size(); i++) {
                boolean add = false;
                ScannedDevice newDevSort = mList.get(i);
                for (int j = 0; j < tempList.size(); j++) {
                    ScannedDevice oldDevSort = tempList.get(j);
                    if (newDevSort.getRssi() > oldDevSort.getRssi()) {
                        tempList.add(j, newDevSort);
                        add = true;
                        break;
                    }
                }
                if (!add) {
                    tempList.add(newDevSort);
                }
            }
            // Refilling the same list object keeps it shared with the ArrayAdapter instead of
            // replacing it.
            mList.clear();
            mList.addAll(tempList);
        }
        // Also runs for duplicates, so the rows are redrawn either way.
        notifyDataSetChanged();
    }
}
