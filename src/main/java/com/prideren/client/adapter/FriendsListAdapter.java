/*
 * Shows one row per friend with head image, nickname and sex text. The adapter keeps the caller's
 * list itself, so changes to that list appear once the list view redraws. The constructor sets up
 * the shared image loader and the display options. getView reuses rows through ViewHolder and
 * loads each photo asynchronously.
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
import com.prideren.client.entity.Friend;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * 我的好友列表：头像、昵称、性别
 */
public class FriendsListAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	/**
	 * The caller's list, not a copy. Its size and order drive every row.
	 */
	List<Friend> friendList;
	Context mContext;

	public FriendsListAdapter(List<Friend> friendList, Context context) {
		this.friendList = friendList;
		this.mContext = context;
		// 50 * 1024 * 1024 = 52,428,800 bytes of disk cache for downloaded photos.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext).diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.build();
		imageLoader.init(config);
		// The default head image stands in while a photo loads, when the photo URL is empty and
		// when loading fails. Loaded photos are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.headimage)
				.showImageForEmptyUri(R.drawable.headimage)
				.showImageOnFail(R.drawable.headimage)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	@Override
	public int getCount() {
		return friendList.size();
	}

	@Override
	public Object getItem(int position) {
		return friendList.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listitem_friend, null);
			mViewHolder.head = (ImageView) convertView.findViewById(R.id.friend_head);
			mViewHolder.name = (TextView) convertView.findViewById(R.id.friend_name);
			mViewHolder.sex = (TextView) convertView.findViewById(R.id.friend_sex);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		Friend friend = friendList.get(position);
		mViewHolder.name.setText(friend.nickname);
		mViewHolder.sex.setText(getSex(friend.sex));
		// Because rows are reused, this call also replaces whatever a recycled row showed before
		// with this friend's photo or the default image.
		imageLoader.displayImage(friend.photo, mViewHolder.head, options);
		return convertView;
	}

	// 1为男，2为女，其他不显示
	static String getSex(String sex) {
		if ("1".equals(sex)) {
			return "男";
		} else if ("2".equals(sex)) {
			return "女";
		}
		return "";
	}

	/**
	 * Caches the three row views on the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	class ViewHolder {
		ImageView head;// 头像
		TextView name;// 昵称
		TextView sex;// 性别
	}

}
