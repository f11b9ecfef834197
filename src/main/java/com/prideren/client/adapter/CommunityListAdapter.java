/*
 * Feeds a ListView with one row per community, read from a list the adapter holds by reference.
 * The constructor sets up the shared universal image loader with a 50 MB disk cache, and sets
 * display options that cache both in memory and on disk. getView inflates a row only when no
 * recycled view is given and keeps its child views in a ViewHolder tag. It then fills in the
 * title, subtitle, member count and picture, and picks a status icon from activitystatus. addDatas
 * swaps in a new backing list for later getCount and getView calls.
 */
package com.prideren.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.entity.Community;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class CommunityListAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	List<Community> communityList;
	Context mContext;

	public CommunityListAdapter(List<Community> communityList, Context context) {
		this.communityList = communityList;
		this.mContext = context;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext).diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.build();
		// init runs on the process-wide loader instance each time an adapter is constructed.
		imageLoader.init(config);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(null)
				.showImageForEmptyUri(null)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	@Override
	public int getCount() {
		return communityList.size();
	}

	@Override
	public Object getItem(int position) {
		return communityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;

		// A null convertView means no recycled row is available, so the layout is inflated and its
		// child views looked up once; a recycled row reuses the holder stored in its tag.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listitem_community, null);

			mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
			mViewHolder.activity_name = (TextView) convertView
					.findViewById(R.id.activity_name);
			mViewHolder.activity_num = (TextView) convertView
					.findViewById(R.id.activity_num);
			mViewHolder.iv_pic = (ImageView) convertView
					.findViewById(R.id.iv_pic);

			mViewHolder.activity_new_imag = (ImageView)convertView.findViewById(R.id.activity_new_imag);
			mViewHolder.activity_timeout_imag = (ImageView)convertView.findViewById(R.id.activity_timeout_imag);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		Community community = communityList.get(position);
		mViewHolder.name.setText(community.titles);
		mViewHolder.activity_name.setText(community.subtitles);
		// With membercount 12 this shows 已有12人参加.
		mViewHolder.activity_num.setText("已有" + community.membercount + "人参加");
		// 把网络资源地址通过imageLoader异步加载图片并显示
		imageLoader
				.displayImage(community.imgurl, mViewHolder.iv_pic, options);

		// Each of the three handled states hides the new-activity image and sets the status icon.
		// For any other value both images keep whatever the recycled row last showed.
		if(community.activitystatus == 0){
			mViewHolder.activity_new_imag.setVisibility(View.GONE);
			mViewHolder.activity_timeout_imag.setImageResource(R.drawable.ic_activity_ask);
		}else if(community.activitystatus == 1){
			mViewHolder.activity_new_imag.setVisibility(View.GONE);
			mViewHolder.activity_timeout_imag.setImageResource(R.drawable.ic_activity_in);
		}else if(community.activitystatus == 2){
			mViewHolder.activity_new_imag.setVisibility(View.GONE);
			mViewHolder.activity_timeout_imag.setImageResource(R.drawable.ic_activity_timeout);
		}
		
		return convertView;
	}

	class ViewHolder {
		TextView name;// 名字
		TextView activity_name;
		TextView activity_num;
		ImageView iv_pic;
		ImageView activity_new_imag;
		ImageView activity_timeout_imag;
	}

	/**
	 * Only the list reference changes; the caller must call notifyDataSetChanged for the ListView
	 * to redraw with the new rows.
	 */
	public void addDatas(List<Community> mList) {
		communityList = mList;
	}

}
