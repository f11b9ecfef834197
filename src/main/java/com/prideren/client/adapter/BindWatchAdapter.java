/*
 * Feeds a list view with one row per bound watch, showing its device id. The adapter keeps its own
 * list: the constructor copies the given devices in and skips a null list. addDevices and
 * clearDevices replace that content and ask the list to redraw.
 */
package com.prideren.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.entity.DeviceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 已绑定的GPRS手表列表，每行显示手表的设备号
 */
public class BindWatchAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Owned by the adapter. Callers' lists are copied in and never kept.
     */
    private List<DeviceMessage> devices = new ArrayList<DeviceMessage>();

    public BindWatchAdapter(Context context, List<DeviceMessage> devices) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        if (devices != null) {
            this.devices.addAll(devices);
        }
    }

    /** 用服务器返回的列表替换当前内容 */
    public void addDevices(List<DeviceMessage> list) {
        devices.clear();
        // Unlike the constructor, this method does no null check, so list must not be null.
        devices.addAll(list);
        notifyDataSetChanged();
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public DeviceMessage getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        TextView deviceId;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.listitem_watch, null);
            deviceId = (TextView) contentView.findViewById(R.id.watch_deviceid);
            // The row holds only one TextView, so that view itself serves as the tag instead of a
            // holder object.
            contentView.setTag(deviceId);
        } else {
            deviceId = (TextView) contentView.getTag();
        }
        // Example: deviceid 12345 shows as "设备号: 12345".
        deviceId.setText("设备号: " + devices.get(position).deviceid);
        return contentView;
    }
}
