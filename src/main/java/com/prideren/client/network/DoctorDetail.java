/*
 * Fetches one doctor's details for the logged-in user. request posts the doctor id together with
 * the current user id and fills a CuncResponse. getDoctorInfo takes the datas string, narrows it
 * to a single JSON object through getBody, and maps that onto Doctor with fastjson.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.Doctor;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取医生详情
 */
public class DoctorDetail {

	String url;

	public DoctorDetail() {
		url = "http://api.server.example/Doctor/DoctorDetail.aspx";
	}

	public CuncResponse request(String doctorId) throws IOException {
		CuncResponse response = new CuncResponse();

		// Synchronous: the thread waits for the reply, and transport errors throw IOException. A
		// reply that is not JSON or lacks status leaves RespCode at -1.
		Response resp2 = OkHttpClientManager.postSafe(url, encoding(doctorId));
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

	public Doctor getDoctorInfo(String body) {
		// Stays null when fastjson rejects the text; only fastjson's own parse error is caught
		// here.
		Doctor doctor = null;
		try {
			com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
					.parseObject(getBody(body));
			doctor = JSON.toJavaObject(json, Doctor.class);
		} catch (com.alibaba.fastjson.JSONException e) {
			e.printStackTrace();
		}
		return doctor;
	}

	// 获取body中datas中的信息
	public String getBody(String body) {
		// Returns the text of the last object in the array, so [{"a":1},{"b":2}] yields {"b":2}.
		// An empty array, or text that is not an array, yields "".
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

	private String encoding(String doctorId) {
		StringBuffer sb = new StringBuffer();
		sb.append("doctorid=" + doctorId);
		sb.append("&");
		sb.append("userid=" + MyApplication.getContext().getUserID());
		// For doctorId "8" this gives doctorid=8&userid= followed by the stored user id, then
		// SignUtil's suffix.
		return sb.toString() + SignUtil.getSin();
	}
}
