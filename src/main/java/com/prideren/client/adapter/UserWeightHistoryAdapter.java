/*
 * Turns each saved weight record into a row with its time, weight in kilograms and BMI, reusing
 * rows through ViewHolder. The null check in getCount means that getView and getItem are only
 * asked for positions that exist.
 */
package com.prideren.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.entity.WeightUserDetailEntity;

import java.util.List;

/**
 * Lists one weight user's saved records: time, weight and BMI. A null list is shown as empty.
 */
public class UserWeightHistoryAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * May be null. getCount then reports 0, so the list view asks for no rows.
     */
    private List<WeightUserDetailEntity> mLists;
    private LayoutInflater inflater;

    public UserWeightHistoryAdapter(Context ctx, List<WeightUserDetailEntity> mLists) {
        this.ctx = ctx;
        this.mLists = mLists;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return mLists == null ? 0 : mLists.size();
    }

    @Override
    public WeightUserDetailEntity getItem(int position) {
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
            convertView = inflater.inflate(R.layout.listitem_user_weight_history, null);
            mViewHolder.date = (TextView) convertView.findViewById(R.id.item_weight_history_date);
            mViewHolder.weight = (TextView) convertView.findViewById(R.id.item_weight_history_weight);
            mViewHolder.bmi = (TextView) convertView.findViewById(R.id.item_weight_history_bmi);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // getItem indexes the list directly, so position must be below getCount.
        WeightUserDetailEntity detail = getItem(position);

        mViewHolder.date.setText(detail.createtime);
        // Example: a record with weight 62.5 and bmi 21.3 shows "62.5kg" and "BMI 21.3". The
        // values are joined as stored, with no rounding.
        mViewHolder.weight.setText(detail.weight + "kg");
        mViewHolder.bmi.setText("BMI " + detail.bmi);

        return convertView;
    }

    /**
     * Caches the three text views on the row's tag.
     */
    class ViewHolder {
        TextView date;
        TextView weight;
        TextView bmi;
    }

}
