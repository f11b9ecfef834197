/*
 * Logs a user in and maps the reply onto User. request posts the body built by encoding, which
 * carries the login id, hashed password, profile fields and device details, and copies status, msg
 * and datas into a CuncResponse. getMemberInfo then passes datas through getBody, which keeps one
 * object, and converts it with fastjson. JSON failures are logged and printed rather than thrown.
 */
package com.prideren.client.network;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.User;
import com.prideren.client.utils.MD5Util;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 * 
 */

public class Login {

	String url;

	public Login() {
		url = "https://api.server.example/user/Login.aspx?";
	}

	public CuncResponse request(String userName, String psw, String isweixin, String nickname,
			String sex, String headimgurl,String openid, String channelid, String devicename,String version ) throws IOException {
		CuncResponse response = new CuncResponse();

		// Arguments reach encoding in the same order; userName becomes loginid there and psw is
		// hashed.
		Response resp2 = OkHttpClientManager.postSafe(url, encoding(userName,  psw, isweixin, nickname, sex,
				headimgurl, openid, channelid, devicename,version));
		String resp = resp2.body().string();

		JSONObject tespJo;
		try {
			tespJo = new JSONObject(resp);
			response.RespCode = tespJo.getInt("status");
			response.errorMsg = tespJo.getString("msg");
			// datas is read last, so its absence still leaves status and msg set.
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
				// Only the last array element is kept; an empty array yields an empty string.
				bodyStr = responseJson.toString();
			}
		} catch (JSONException e) {
			Log.e(" Login, -->", e.toString());
			e.printStackTrace();
		}
		return bodyStr;
	}
	public User getMemberInfo(String body) {
		User memberInfo = null;
		try {
			com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
					.parseObject(getBody(body));
			// memberInfo stays null if parsing fails.
			memberInfo = JSON.toJavaObject(json, User.class);
		} catch (com.alibaba.fastjson.JSONException e) {
			Log.e(" Login, -->", e.toString());
			e.printStackTrace();
		}
		return memberInfo;
	}

	private String encoding(String loginid, String psw, String isweixin, String nickname,
			String sex, String headimgurl, String openid, String channelid ,String devicename, String version) {
		StringBuffer sb = new StringBuffer();
		sb.append("loginid=" + loginid);
		sb.append("&");
		// The password is sent as MD5Util.encode(psw), never as the raw text.
		sb.append("pwd=" +   MD5Util.encode(psw));
		sb.append("&");
		sb.append("isweixin=" + isweixin);
		sb.append("&");
		// nickname and headimgurl are Uri.encode'd so spaces, & or / cannot break the form body;
		// the other values are inserted as given.
		sb.append("nickname=" + Uri.encode(nickname));
		sb.append("&");
		sb.append("sex=" + sex);
		sb.append("&");
		sb.append("headimgurl=" + Uri.encode(headimgurl));
		sb.append("&");
		sb.append("openid=" + openid); 
		sb.append("&");
		// apptype is fixed at 1, the same value the upload requests send.
		sb.append("apptype=1");
		sb.append("&");
		sb.append("channelid=" + channelid);
		sb.append("&");
		sb.append("devicename=" + devicename);
		sb.append("&");
		sb.append("version=" + version);
		// Unlike the other form requests here, no SignUtil.getSin() suffix is appended.
		return sb.toString() ;
	}
}
