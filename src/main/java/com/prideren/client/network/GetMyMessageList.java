/*
 * Requests a page of the user's messages and converts the datas array into Message objects.
 * request posts the user id, start index and count, and stores status, msg and datas in a
 * CuncResponse. getMessageList then maps every element of that datas array, while getBody keeps
 * only the last one.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.Message;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取我的消息
 * 
 */

public class GetMyMessageList {

	String url;

	public GetMyMessageList() {
		url = "http://api.server.example/User/UserMsgList.aspx";
	}

	public CuncResponse request(int userId, int  count, int index  ) throws IOException {
		CuncResponse response = new CuncResponse();

		// count and index are both ints, so swapping them at a call site would compile but page
		// wrongly.
		Response resp2 = OkHttpClientManager.postSafe(url,  encoding(userId, count,index));
		
		String resp = resp2.body().string();

		JSONObject tespJo;
		try {
			tespJo = new JSONObject(resp);
			response.RespCode = tespJo.getInt("status");
			response.errorMsg = tespJo.getString("msg");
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
				// Only the last array element survives the loop; an empty array returns an empty
				// string.
				bodyStr = responseJson.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodyStr;
	}


	public List<Message> getMessageList(String body) {
		List<Message> messages = new ArrayList<Message>();
		try {
			JSONArray jsonArray = new JSONArray(body);
			for (int i = 0; i < jsonArray.length(); i++) {
				com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
						.parseObject(jsonArray.get(i).toString());
				Message message = JSON.toJavaObject(json, Message.class);
				// Any exception ends the loop, so the list holds the messages converted before the
				// failing element, and a non-array body gives an empty list.
				messages.add(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messages;
	}
	private String encoding(int Userid, int  count, int index ) {
		StringBuffer sb = new StringBuffer();
		sb.append("Userid=" + Userid);
		sb.append("&startIndex=" + index);
		// For user 7, index 0 and count 20 this builds Userid=7&startIndex=0&count=20, followed
		// directly by the SignUtil.getSin() text.
		sb.append("&count=" + count);
		return sb.toString() + SignUtil.getSin();
	}
 
}
