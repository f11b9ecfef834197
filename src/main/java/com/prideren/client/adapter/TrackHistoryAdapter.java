/*
 * Shows track-history records in a ListView, one row each with index, start and end time, distance
 * and time taken. The list may be null, in which case getCount reports zero rows. getView reuses
 * rows through a ViewHolder kept in the view tag and reads each record through getItem.
 */
package com.prideren.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.entity.TrackHistory;

import java.util.List;

public class TrackHistoryAdapter extends BaseAdapter {

    private Context ctx;
    private List<TrackHistory> mLists;
    private LayoutInflater inflater;

    public TrackHistoryAdapter(Context ctx, List<TrackHistory> mLists) {
        this.ctx = ctx;
        this.mLists = mLists;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return mLists == null ? 0 : mLists.size();
    }

    @Override
    public TrackHistory getItem(int position) {
        // Reads mLists without a null or range check, so it is only safe for positions below
        // getCount.
        return mLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;

        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listitem_trackhistory, null);
            mViewHolder.id = (TextView) convertView.findViewById(R.id.listitem_trackhistory_id);
            mViewHolder.startTime = (TextView) convertView.findViewById(R.id.listitem_trackhistory_start_time);
            mViewHolder.endTime = (TextView) convertView.findViewById(R.id.listitem_trackhistory_end_time);
            mViewHolder.distance = (TextView) convertView.findViewById(R.id.listitem_trackhistory_distance);
            mViewHolder.useTime = (TextView) convertView.findViewById(R.id.listitem_trackhistory_use_time);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        TrackHistory track = getItem(position);

        // track.id must parse as a decimal int, or parseInt throws NumberFormatException. Ids of 9
        // or less get a leading space to line up with two-digit ones: "7" shows as " 7." and "12"
        // as "12.".
        if (Integer.parseInt(track.id) <= 9) {
            mViewHolder.id.setText(" " + track.id + ".");
        } else {
            mViewHolder.id.setText(track.id + ".");
        }

        // Each label is a fixed Chinese prefix joined directly to the raw field text, with no
        // formatting or unit conversion.
        mViewHolder.startTime.setText("开始时间" + track.starttime);
        mViewHolder.endTime.setText("结束时间" + track.endtime);
        mViewHolder.distance.setText("公里" + track.distance);
        mViewHolder.useTime.setText("用时" + track.usetime);

        return convertView;
    }

    class ViewHolder {
        TextView id;
        TextView startTime;
        TextView endTime;
        TextView distance;
        TextView useTime;
    }

}
