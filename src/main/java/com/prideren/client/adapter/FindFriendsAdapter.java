/*
 * Shows friend search results with exactly the rows of FriendsListAdapter (head image, nickname
 * and sex text) and adds no behaviour of its own.
 */
package com.prideren.client.adapter;

import android.content.Context;

import com.prideren.client.entity.Friend;

import java.util.List;

/**
 * 搜索好友的结果：与好友列表相同的行（头像、昵称、性别）
 */
public class FindFriendsAdapter extends FriendsListAdapter {

	public FindFriendsAdapter(List<Friend> friendList, Context context) {
		super(friendList, context);
	}
}
