/*
 * Fetches one group's details by posting its id with the current user's id, then maps the reply
 * onto Group. request builds the form body with encoding and copies status, msg and datas into a
 * CuncResponse. getMemberInfo takes that datas text, narrows it to one object with getBody and
 * converts it with fastjson.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.Group;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupInfoByGroupId {

	String url;

	public GetGroupInfoByGroupId() {
		url = "http://api.server.example/Activity/GetGroupInfoByGroupId.aspx";
	}

	public CuncResponse request(String groupId) throws IOException {
		CuncResponse response = new CuncResponse();

		Response resp2 = OkHttpClientManager.postSafe(url, encoding(groupId));
	
		String resp = resp2.body().string();

		JSONObject tespJo;
		try {
			tespJo = new JSONObject(resp);
			// Fields are filled in order, so a reply without datas still leaves RespCode and
			// errorMsg set before the exception is printed.
			response.RespCode = tespJo.getInt("status");
			response.errorMsg = tespJo.getString("msg");
			response.RespBody = tespJo.getString("datas");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	public Group getMemberInfo(String body) {
		Group group = null;
		try {
			com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
					.parseObject(getBody(body));
			group = JSON.toJavaObject(json, Group.class);
		} catch (com.alibaba.fastjson.JSONException e) {
			e.printStackTrace();
		}
		return group;
	}

	// 获取body中datas中的信息
	public String getBody(String body) {
		String bodyStr = "";
		try {
			JSONArray bodyArry = new JSONArray(body);
			for (int i = 0; i < bodyArry.length(); i++) {
				JSONObject responseJson = bodyArry.optJSONObject(i);
				// Each pass overwrites bodyStr, so for an array of two objects the result is the
				// text of the second; an empty array yields an empty string.
				bodyStr = responseJson.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodyStr;
	}

	private String encoding(String groupId) {
		StringBuffer sb = new StringBuffer();
		sb.append("groupid=" + groupId);
		sb.append("&");
		sb.append("userid="+MyApplication.getContext().getUserID() );
		// For groupId 12 and user 5 this gives groupid=12&userid=5, with the SignUtil.getSin()
		// text appended directly and no separator added here.
		return sb.toString() + SignUtil.getSin();
	}
}
