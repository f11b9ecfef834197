/*
 * Submits a comment about a doctor as a form post and reports the server's status and msg in a
 * CuncResponse; RespBody is not set.
 */
package com.prideren.client.network;

import android.net.Uri;

import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InputDoctorComment {
	String url;

	public InputDoctorComment() {
		url = "http://api.server.example/Doctor/DoctorComment.aspx";
	}

	public CuncResponse request(String comment, int Userid, int DoctorId, int Flag) throws IOException {
		CuncResponse response = new CuncResponse();

		Response resp2 = OkHttpClientManager.postSafe(url, encoding(comment,  Userid, DoctorId, Flag));
		String resp = resp2.body().string();

		JSONObject tespJo;
		try {
			// If the reply is not JSON or lacks a key, the exception is printed and the response
			// keeps whatever was filled before it.
			tespJo = new JSONObject(resp);
			response.RespCode = tespJo.getInt("status");
			response.errorMsg = tespJo.getString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}
 
	private String encoding(String comment, int Userid, int DoctorId, int Flag) {
		StringBuffer sb = new StringBuffer();
		// Only the comment is Uri.encode'd, so spaces or & in it cannot split the form body; the
		// three ints are written as decimal text.
		sb.append("Contents=" + Uri.encode(comment));
		sb.append("&");
		sb.append("Userid=" + Userid);
		sb.append("&");
		sb.append("DoctorId=" + DoctorId);
		sb.append("&");
		sb.append("Flag=" + Flag);
		return sb.toString() + SignUtil.getSin();
	}
}
