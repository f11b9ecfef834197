/*
 * Asks the server at Global.GET_MSG_COUNT for a user's message count and maps the answer to a
 * MessageNum. request posts the signed user id and stores status, msg and datas; getMsgNum then
 * reads the datas array.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.MessageNum;
import com.prideren.client.global.Global;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestMessageNum {
	String url = Global.GET_MSG_COUNT;
	
	public CuncResponse request(int userID) throws IOException {
		CuncResponse response = new CuncResponse();

		Response httpResponse = OkHttpClientManager.postSafe(url, encoding(userID));
		
		String resp = httpResponse.body().string();
		
		try {
			JSONObject responseJo = new JSONObject(resp);
			response.RespCode = responseJo.getInt("status");
			response.errorMsg = responseJo.getString("msg");
			response.RespBody = responseJo.getString("datas");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Returns "" when the array is empty or does not parse; otherwise it returns the last object's
	 * text.
	 */
	public String getBody(String body) {
		String bodyStr = "";
		try {
			JSONArray bodyArry = new JSONArray(body);
			for (int i = 0; i < bodyArry.length(); i++) {
				JSONObject responseJson = bodyArry.optJSONObject(i);
				bodyStr = responseJson.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodyStr;
	}

	/**
	 * Every element is parsed, but num is overwritten each time, so the last element wins; null
	 * comes back for an empty array or when parsing fails before the first element binds.
	 */
	public MessageNum getMsgNum(String body) {
		MessageNum num = null;
		try {
			JSONArray jsonArray = new JSONArray(body);
			for (int i = 0; i < jsonArray.length(); i++) {
				com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(jsonArray.get(i).toString());
				num = JSON.toJavaObject(json, MessageNum.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * With userID 42 the body is "userid=42" followed directly by the SignUtil.getSin() text.
	 */
	private String encoding(int userID){
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("userid=" + userID);
		
		String sign = SignUtil.getSin();
		
		return sb.toString() + sign;
	}
}
