/*
 * Fetches a page of comments on one doctor. request posts doctorid, startIndex and count and
 * copies the reply's status, msg and datas into a CuncResponse. getMemberInfo maps that datas
 * array onto DoctorComment objects. Network failures throw IOException, while malformed JSON is
 * only printed.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.DoctorComment;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取医生的评价列表
 */
public class DoctorCommentList {

	String url;

	public DoctorCommentList() {
		url = "http://api.server.example/Doctor/DoctorCommentList.aspx";
	}

	/**
	 * Blocks until the whole reply body has been read. Parsing stops at the first missing key, so
	 * RespCode stays at -1 when status is absent.
	 */
	public CuncResponse request(int doctorId, int startIndex, int count) throws IOException {
		CuncResponse response = new CuncResponse();

		Response resp2 = OkHttpClientManager.postSafe(url, encoding(doctorId, startIndex, count));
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

	// 获取评价列表，解析失败时返回空列表
	public List<DoctorComment> getMemberInfo(String body) {
		// Every element is re-serialized and parsed by fastjson before mapping. Any exception ends
		// the loop but keeps the comments already added, and a body that is not an array gives an
		// empty list.
		List<DoctorComment> comments = new ArrayList<DoctorComment>();
		try {
			JSONArray jsonArray = new JSONArray(body);
			for (int i = 0; i < jsonArray.length(); i++) {
				com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
						.parseObject(jsonArray.get(i).toString());
				DoctorComment comment = JSON.toJavaObject(json, DoctorComment.class);
				comments.add(comment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return comments;
	}

	private String encoding(int doctorId, int startIndex, int count) {
		StringBuffer sb = new StringBuffer();
		sb.append("doctorid=" + doctorId);
		sb.append("&");
		sb.append("startIndex=" + startIndex);
		sb.append("&");
		sb.append("count=" + count);
		// For doctorId 3, startIndex 0 and count 10 this gives doctorid=3&startIndex=0&count=10,
		// with SignUtil's suffix appended.
		return sb.toString() + SignUtil.getSin();
	}
}
