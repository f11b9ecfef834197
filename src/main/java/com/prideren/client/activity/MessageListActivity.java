/*
 * Shows the signed-in user's notices and opens a tapped notice's link in the in-app web screen.
 * initData fetches the list only when a user ID is set; otherwise it opens login. getMessageList's
 * background step stores the error text and parsed entries in message and messageList and returns
 * the response code. Its result step binds messageList to the adapter on code 1 or toasts message.
 * Both the back arrow and the Back key return to the main screen with where=message.
 */
package com.prideren.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.prideren.client.R;
import com.prideren.client.adapter.MessageListAdapter;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.Message;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.GetMyMessageList;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity-我的通知列表
 * 
 */
public class MessageListActivity extends BaseActivity {

	private ImageView goback;
	private ListView message_list;
	private String message = "";
	/**
	 * Replaced by each fetch; item taps index this list, which matches the adapter built from it.
	 */
	List<Message> messageList = new ArrayList<Message>();

	@Override
	protected void initData() {
		if(MyApplication.getContext().getUserID() > 0){
			getMessageList(MyApplication.getContext().getUserID()); // 获得我的消息列表
		}else {
			// This screen is not finished, so it stays under the login screen.
			Intent intent = new Intent(MessageListActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void bindListener() {
		goback.setOnClickListener(this);
		// 跳到消息界面
		message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(MessageListActivity.this, MyWebActivity.class);
				intent.putExtra("title", messageList.get(position).titles);
				intent.putExtra("url", messageList.get(position).linkurl);
				startActivity(intent);				
			}
		});
	}

	@Override
	protected void bindViews() {
		goback = (ImageView) findViewById(R.id.goback);
		message_list = (ListView) findViewById(R.id.message_list);
	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_messagelist);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			Intent intent = new Intent(MessageListActivity.this, MainActivity.class);
			// The Back key sends the same where=message extra, so both exits return the same way.
			intent.putExtra("where", "message");
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	/* 监听Android系统的back键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent intent = new Intent(MessageListActivity.this, MainActivity.class);
			intent.putExtra("where", "message");
			startActivity(intent);
			finish();
			// Consumes Back so the default handling does not also run; other keys go to super.
			return true;	
		}
		return super.onKeyDown(keyCode, event);
	}

	// 获取我的消息列表
	private void getMessageList(final int userID) {
		ServerAsync async = new ServerAsync(MessageListActivity.this,"正在获取数据……") {
			protected Integer doInBackground(String... params) {
				GetMyMessageList getMyMessageList = new GetMyMessageList();
				Integer result;
				try {
					CuncResponse resp = getMyMessageList.request(userID, 100, 0);
					message = resp.errorMsg;
					messageList = getMyMessageList.getMessageList(resp.RespBody);
					// Logs the raw response body at error level on every fetch.
					Log.e("resp", "resp.RespBody========" + resp.RespBody);
					
					result = resp.RespCode;
				} catch (Exception e) {
					// Any failure maps to -1, which goes to the toast branch with the last stored
					// message.
					result = -1;
				}
				return result;
			};

			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result == 1) {
					MessageListAdapter messageAdapter = new MessageListAdapter(messageList, MessageListActivity.this);
					message_list.setAdapter(messageAdapter);
				} else {
					ToastUtil.toast(message);
				}
			};
		};
		async.execute("");
	}
}
