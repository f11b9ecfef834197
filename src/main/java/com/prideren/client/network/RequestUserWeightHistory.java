/*
 * Pages through the weight records of one weight user under the logged-in account. encoding
 * combines the app's current user id with the requested weight user id and the paging values,
 * request posts that body, and getUserList binds the datas array to WeightUserDetailEntity
 * objects.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.WeightUserDetailEntity;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUserWeightHistory {
	String url = "http://api.fitness.example/Health/WeightList.aspx";
	
	/**
	 * weightUserID selects whose records are listed; the account id is not a parameter but is read
	 * from MyApplication inside encoding at call time.
	 */
	public CuncResponse request(int weightUserID, int count, int startIndex) throws IOException {
		CuncResponse response = new CuncResponse();

		Response httpResponse = OkHttpClientManager.postSafe(url, encoding(weightUserID,count,startIndex));
		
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
	 * Elements are bound one by one in array order; an exception on any element stops the loop and
	 * returns the partial list, never null.
	 */
	public List<WeightUserDetailEntity> getUserList(String body) {
		List<WeightUserDetailEntity> users = new ArrayList<WeightUserDetailEntity>();
		try {
			JSONArray jsonArray = new JSONArray(body);
			for (int i = 0; i < jsonArray.length(); i++) {
				com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(jsonArray.get(i).toString());
				WeightUserDetailEntity user = JSON.toJavaObject(json, WeightUserDetailEntity.class);
				users.add(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}
	
	/**
	 * For account 5, weightUserID 9, count 10 and startIndex 0 the body is
	 * "userid=5&weightuserid=9&count=10&startindex=0" with the getSin() text appended right after.
	 */
	private String encoding(int weightUserID, int count, int startIndex){
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("userid=" + MyApplication.getContext().getUserID());
		sb.append("&");
		sb.append("weightuserid=" + weightUserID);
		sb.append("&");
		sb.append("count=" + count);
		sb.append("&");
		sb.append("startindex=" + startIndex);
		
		String sign = SignUtil.getSin();
		
		return sb.toString() + sign;
	}
}
