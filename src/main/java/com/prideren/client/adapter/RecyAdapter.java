/*
 * Backs a RecyclerView of case images kept in an internal list. flush replaces the whole list for
 * a pull-down refresh, and flushMore appends a page for pull-up loading; both then call a full
 * notifyDataSetChanged. Each bound row loads its image URL with Glide and passes taps on the
 * image, with the URL and bound position, to the listener set through setRecySingleClick.
 */
package com.prideren.client.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.prideren.client.R;
import com.prideren.client.entity.CaseBean;

import java.util.ArrayList;
import java.util.List;

public class RecyAdapter extends RecyclerView.Adapter<RecyAdapter.RecyViewHolder> {
    private Context mContext;// 上下文
    private List<CaseBean.DatasBean> list;
    public RecySingleClick mRecySingleClick;

    public RecyAdapter(Context mContext) {
        this.mContext = mContext;
        list = new ArrayList<>();
    }

    /**
     * 下拉刷新
     *
     * @param datas
     */
    public void flush(List<CaseBean.DatasBean> datas) {
        // Clearing first makes this a replace rather than an append; datas must be non-null
        // because addAll reads it.
        list.clear();
        list.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * 上拉加载
     *
     * @param datas
     */
    public void flushMore(List<CaseBean.DatasBean> datas) {
        // Items are appended after the existing ones, so a page of 10 added to 20 rows gives 30.
        list.addAll(datas);// 将数据加载到集合中
        notifyDataSetChanged();// 刷新适配器
    }

    @Override
    public RecyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_case, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyViewHolder holder, final int position) {
        final CaseBean.DatasBean datasBean = list.get(position);
        Glide.with(mContext).load(datasBean.getImgurl()).into(holder.mIv_case);
        // A new listener is created on each bind and captures this item and position. The null
        // check means taps are ignored until a listener has been set.
        holder.mIv_case.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecySingleClick != null) {
                    mRecySingleClick.click(datasBean.getImgurl(), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class RecyViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIv_case;

        public RecyViewHolder(View itemView) {
            super(itemView);
            mIv_case = (ImageView) itemView.findViewById(R.id.item_iv_case);
        }
    }

    public void setRecySingleClick(RecySingleClick mRecySingleClick) {
        this.mRecySingleClick = mRecySingleClick;
    }

    /**
     * Receives the tapped image's URL and the adapter position it was bound at.
     */
    public interface RecySingleClick {
        void click(String url, int pos);
    }
}
