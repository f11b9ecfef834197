/*
 * Same verification-code request as the phone-only variant, except that the form body also carries
 * the SignUtil.getSin() suffix; request returns status, msg and datas in a CuncResponse and lets
 * IOException propagate.
 */
package com.prideren.client.network;

import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSimCode {
	String url = "http://api.fitness.example/User/GetVerifyCode.aspx";
	
	public CuncResponse request(String phoneNumber) throws IOException {
		CuncResponse response = new CuncResponse();
		
		Response httpResponse = OkHttpClientManager.postSafe(url, encoding(phoneNumber));
		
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
	 * For "13800000000" the body is "phone=13800000000" followed immediately by the getSin() text.
	 */
	private String encoding(String phoneNumber){
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("phone=");
		sb.append(phoneNumber);
		
		return sb.toString() + SignUtil.getSin();
	}
}
