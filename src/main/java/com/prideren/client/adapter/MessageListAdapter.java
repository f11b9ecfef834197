/*
 * Shows one row per message with title, content, time and an unread marker. The adapter keeps the
 * caller's list itself and reuses rows through ViewHolder. Every field is reset each time, so a
 * recycled row shows nothing of the message it held before.
 */
package com.prideren.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.entity.Message;

import java.util.List;

/**
 * 我的消息列表：标题、内容、时间、是否已读
 */
public class MessageListAdapter extends BaseAdapter {

	/**
	 * The caller's list itself. Changes to it show after the adapter is told to redraw.
	 */
	List<Message> messageList;
	Context mContext;

	public MessageListAdapter(List<Message> messageList, Context context) {
		this.messageList = messageList;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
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
					R.layout.listitem_message, null);
			mViewHolder.title = (TextView) convertView.findViewById(R.id.message_title);
			mViewHolder.content = (TextView) convertView.findViewById(R.id.message_content);
			mViewHolder.time = (TextView) convertView.findViewById(R.id.message_time);
			mViewHolder.status = (TextView) convertView.findViewById(R.id.message_status);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		Message message = messageList.get(position);
		mViewHolder.title.setText(message.titles);
		mViewHolder.content.setText(message.contents);
		mViewHolder.time.setText(message.createtime);
		// 状态0为未读
		mViewHolder.status.setVisibility("0".equals(message.status) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		TextView title;// 标题
		TextView content;// 内容
		TextView time;// 时间
		TextView status;// 未读标记
	}

}
