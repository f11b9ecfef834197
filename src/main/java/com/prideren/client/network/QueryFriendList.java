/*
 * Loads the user's friend list and converts it to Friend objects. request posts only the user id
 * plus the SignUtil.getSin() text, and copies status, msg and datas into a CuncResponse.
 * getFriendsList maps every element of that datas array with fastjson, while getBody keeps just
 * the last element. Parse failures are logged under the dev tag and printed.
 */
package com.prideren.client.network;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.Friend;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryFriendList {

	String url;

	public QueryFriendList() {
		url = "http://api.server.example/Friends/GetFriendsList.aspx";
	}

	public CuncResponse request(int Userid  ) throws IOException {
		CuncResponse response = new CuncResponse();

		Response resp2 = OkHttpClientManager.postSafe(url,  encoding(Userid));
		String resp = resp2.body().string();

		JSONObject tespJo;
		try {
			tespJo = new JSONObject(resp);
			response.RespCode = tespJo.getInt("status");
			response.errorMsg = tespJo.getString("msg");
			// Read last, so a missing datas key still leaves status and msg set.
			response.RespBody = tespJo.getString("datas");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	// 获取body中datas中的信息
	public String getBody(String body) {
		String bodyStr = "";
		try {
			JSONArray bodyArry = new JSONArray(body);
			for (int i = 0; i < bodyArry.length(); i++) {
				JSONObject responseJson = bodyArry.optJSONObject(i);
				bodyStr = responseJson.toString();
			}
		} catch (JSONException e) {
			Log.e("dev", "---->" + e.toString());
			e.printStackTrace();
		}
		return bodyStr;
	}


	public List<Friend> getFriendsList(String body) {
		List<Friend> friends = new ArrayList<Friend>();
		try {
			JSONArray jsonArray = new JSONArray(body);
			for (int i = 0; i < jsonArray.length(); i++) {
				com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
						.parseObject(jsonArray.get(i).toString());
				Friend friend = JSON.toJavaObject(json, Friend.class);
				// An exception ends the loop, so the list keeps the friends converted before the
				// failing element, and an unparseable body gives an empty list.
				friends.add(friend);
			}
		} catch (Exception e) {
			Log.e("dev", "---->" + e.toString());
			e.printStackTrace();
		}
		return friends;
	}
	private String encoding(int Userid ) {
		StringBuffer sb = new StringBuffer();
		sb.append("Userid=" + Userid);
		// For user 42 the body is Userid=42, followed directly by the SignUtil.getSin() text.
		return sb.toString() + SignUtil.getSin();
	}
}
