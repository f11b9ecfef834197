/*
 * Creates a new post with text, tags and attached files as one multipart upload, and reports
 * status and msg in a CuncResponse. Files are taken straight from the given paths under numbered
 * part names. They are sent alongside form params for the user, tags, contents, a fixed address,
 * version, app type, timestamp and sign. getHeadUrl reads the photo field from the object that
 * getBody picks out of a JSON array.
 */
package com.prideren.client.network;

import com.prideren.client.application.MyApplication;
import com.prideren.client.network.OkHttpClientManager.Param;
import com.prideren.client.utils.Dp2pxUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishDynamic {

	String url;

	public PublishDynamic() {
		url = "http://api.server.example/Dynamic/addDynamic.aspx";
	}

	public CuncResponse request(List<String> pathList , String userId, String contents, String tags) throws IOException {
		CuncResponse response = new CuncResponse();

		List<File> fileList = new ArrayList<File>();
		List<String> keyLiat = new ArrayList<String>();
		for (int i = 0; i < pathList.size(); i++) {

			// Paths are wrapped as given, without the decoding and compression that Publish
			// applies.
			File file = new File(pathList.get(i));

			fileList.add(file);
			// Part names are numbered from 1, so three paths give FileData1, FileData2 and
			// FileData3.
			keyLiat.add("FileData" + (i + 1));
		}
		File[] files = fileList.toArray(new File[pathList.size()]);
		String[] keys = keyLiat.toArray(new String[pathList.size()]);

		String version = "";
		try {
			// version stays empty if the lookup throws.
			version = MyApplication.getContext().getPackageManager()
					.getPackageInfo(MyApplication.getContext().getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		Param param1 = new OkHttpClientManager.Param("Userid", userId);
		Param param2 = new OkHttpClientManager.Param("Tags", tags);
		Param param3 = new OkHttpClientManager.Param("Contents", contents);
		// Address is the same fixed text on every call, not taken from any argument.
		Param param6 = new OkHttpClientManager.Param("Address", "北京");
		// 额外信息
		Param param10 = new OkHttpClientManager.Param("version", version);
		Param param11 = new OkHttpClientManager.Param("appType", "1");
		// token
		String timestamp = "" + System.currentTimeMillis();
		Param param12 = new OkHttpClientManager.Param("timestamp", timestamp);
		// Computed from the same timestamp sent in param12 and the user id.
		String sign = Dp2pxUtil.getSign(timestamp, "" + userId);
		Param param15 = new OkHttpClientManager.Param("sign", sign);
		Param params[] = new Param[] { param1, param2, param3, param6, param10, param11, param12, param15 };

		String resp = OkHttpClientManager.getUploadDelegate().post(url, keys, files, params, null).body().string();
		JSONObject tespJo;
		try {
			tespJo = new JSONObject(resp);
			response.RespCode = tespJo.getInt("status");
			response.errorMsg = tespJo.getString("msg");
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
				bodyStr = responseJson.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodyStr;
	}

	public String getHeadUrl(String body) {
		String url = "";
		try {
			JSONObject json = new JSONObject(getBody(body));
			// If getBody yields an empty string or the chosen object has no photo key, the
			// JSONException is caught and an empty string is returned.
			url = json.getString("photo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

}
