/*
 * Lists the Bluetooth devices found by a scan, one row each with name, address and signal
 * strength. The scan screen adds devices through addDevice and keeps the rssiMap it passed in. The
 * adapter reads that same map each time it draws a row, so the latest reading shows after a
 * redraw. addDevice and clear change the list without notifying the view, so the caller must call
 * notifyDataSetChanged itself.
 */
package com.prideren.client.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prideren.client.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 扫描到的蓝牙手环列表：名称、地址和信号强度（信号强度取自扫描界面的 rssiMap）
 */
public class LeDeviceListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
    /**
     * Shared with the scanning screen, not copied. A device with no entry in the map shows no
     * strength.
     */
    private HashMap<BluetoothDevice, Integer> rssiMap;

    public LeDeviceListAdapter(Context context, Activity activity, HashMap<BluetoothDevice, Integer> rssiMap) {
        this.context = context;
        this.rssiMap = rssiMap;
        inflater = activity.getLayoutInflater();
    }

    /** 同一设备只列一次 */
    public void addDevice(BluetoothDevice device) {
        // contains relies on BluetoothDevice.equals, which compares addresses, so a device
        // reported again by the scan is not listed twice.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
        }
    }

    public BluetoothDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (contentView == null) {
            viewHolder = new ViewHolder();
            contentView = inflater.inflate(R.layout.listitem_device, null);
            viewHolder.deviceName = (TextView) contentView.findViewById(R.id.device_name);
            viewHolder.deviceAddress = (TextView) contentView.findViewById(R.id.device_address);
            viewHolder.deviceRssi = (TextView) contentView.findViewById(R.id.device_rssi);
            contentView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) contentView.getTag();
        }

        BluetoothDevice device = mLeDevices.get(position);
        String deviceName = device.getName();
        // A device that advertises no name gives null or an empty string here; both cases show
        // 未知设备.
        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.deviceName.setText(deviceName);
        } else {
            viewHolder.deviceName.setText("未知设备");
        }
        viewHolder.deviceAddress.setText(device.getAddress());
        Integer rssi = rssiMap.get(device);
        // Example: a reading of -67 shows as "信号强度: -67 dBm". A missing entry leaves the field
        // empty.
        viewHolder.deviceRssi.setText(rssi == null ? "" : "信号强度: " + rssi + " dBm");
        return contentView;
    }

    /**
     * Holds the row's three text views on its tag, so reused rows skip findViewById.
     */
    class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRssi;
    }
}
