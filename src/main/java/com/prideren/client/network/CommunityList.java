/*
 * Fetches a page of company activities for a user. request posts userid, startIndex and count and
 * fills a CuncResponse from the reply's status, msg and datas. getMemberInfo then turns that datas
 * string into Community objects. Network failures surface as IOException, while JSON errors are
 * only printed.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.Community;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取企业活动列表
 */
public class CommunityList {

	String url;

	public CommunityList() {
		url = "http://api.server.example/Activity/ActivityCompanyList.aspx";
	}

	/**
	 * The body is read fully as a string before parsing. Parsing stops at the first missing key,
	 * so a reply without status leaves RespCode at -1 and the other fields null.
	 */
	public CuncResponse request(int userId, int startIndex, int count) throws IOException {
		CuncResponse response = new CuncResponse();

		Response resp2 = OkHttpClientManager.postSafe(url, encoding(userId, startIndex, count));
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

	// 获取活动列表，解析失败时返回空列表
	public List<Community> getMemberInfo(String body) {
		// Each array element is turned back into text and parsed again by fastjson to map onto
		// Community. An error part way through keeps the items already added, so a bad third
		// element yields a list of two.
		List<Community> communities = new ArrayList<Community>();
		try {
			JSONArray jsonArray = new JSONArray(body);
			for (int i = 0; i < jsonArray.length(); i++) {
				com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
						.parseObject(jsonArray.get(i).toString());
				Community community = JSON.toJavaObject(json, Community.class);
				communities.add(community);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return communities;
	}

	/**
	 * For userId 5, startIndex 0 and count 10 this gives userid=5&startIndex=0&count=10, followed
	 * by SignUtil's suffix.
	 */
	private String encoding(int userId, int startIndex, int count) {
		StringBuffer sb = new StringBuffer();
		sb.append("userid=" + userId);
		sb.append("&");
		sb.append("startIndex=" + startIndex);
		sb.append("&");
		sb.append("count=" + count);
		return sb.toString() + SignUtil.getSin();
	}
}
