/*
 * Shows the signed-in user's friends in a list and opens a friend's detail web page on tap.
 * initData starts getFriendList, whose background step asks the server for the list, keeps the
 * error text in message and the parsed entries in friendList, and returns the response code. On
 * code 1 the result step wraps friendList in an adapter; on any other code it toasts message. The
 * click handler reads the same friendList by position, so the rows and the list it indexes stay in
 * step.
 */
package com.prideren.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.prideren.client.R;
import com.prideren.client.adapter.FriendsListAdapter;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.Friend;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.QueryFriendList;
import com.prideren.client.network.ServerAsync;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity-我的好友列表
 * 
 */
public class FriendListActivity extends BaseActivity {

	private ImageView goback;
	private ListView friend_list;
	/**
	 * Server error text, set from each response; it stays "" when the request throws before a
	 * response is read.
	 */
	String message = "";
	List<Friend> friendList = new ArrayList<Friend>();

	@Override
	protected void initData() {
		getFriendList(MyApplication.getContext().getUserID()); // 获得我的好友列表
	}

	@Override
	protected void bindListener() {
		goback.setOnClickListener(this);
		// 跳到相应好友详情页面
		friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Built for each tap: for example friend user 12, chat 34 and user 5 give
				// targetuserid=12&targetchatid=34&userid=5 as the query.
				String url="http://api.example/User/UserDetail.aspx?targetuserid="+friendList.get(position).frienduserid+"&targetchatid="+friendList.get(position).chatid+"&userid="+MyApplication.getContext().getUserID();							
				Intent intent = new Intent(FriendListActivity.this, MyWebActivity.class);
				intent.putExtra("title", friendList.get(position).nickname);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void bindViews() {
		goback = (ImageView) findViewById(R.id.goback);
		friend_list = (ListView) findViewById(R.id.friend_list);
	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_friend_list);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		default:
			break;
		}
	}

	private void getFriendList(final int userId) {
		ServerAsync server = new ServerAsync(FriendListActivity.this,
				"正在获取数据……") {
			protected Integer doInBackground(String... params) {
				QueryFriendList queryFriendList = new QueryFriendList();
				Integer result;
				try {
					CuncResponse resp = queryFriendList.request(userId);
					message = resp.errorMsg;
					friendList = queryFriendList
							.getFriendsList(resp.RespBody);
					result = resp.RespCode;
				} catch (Exception e) {
					// Any failure, including a parse error, maps to -1, so the result step falls
					// to the toast branch.
					result = -1;
				}
				return result;
			};

			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result == 1) {
					FriendsListAdapter friendsAdapter = new FriendsListAdapter(
							friendList, FriendListActivity.this);
					friend_list.setAdapter(friendsAdapter);
				} else {
					Toast.makeText(FriendListActivity.this,
							message, Toast.LENGTH_LONG).show();
				}
			};
		};
		server.execute("");
	}
}
