/*
 * Publishes an activity with its images as one multipart upload. request compresses each image
 * path in creatActivity.pathList to a file. It builds form params from the activity fields plus
 * app version, app type, timestamp and sign, and sends everything through OkHttpClientManager's
 * upload delegate. The reply's status and msg go into a CuncResponse. getBody picks one object out
 * of a JSON array text.
 */
package com.prideren.client.network;

import android.graphics.Bitmap;

import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.CreatActivity;
import com.prideren.client.network.OkHttpClientManager.Param;
import com.prideren.client.utils.Dp2pxUtil;
import com.prideren.client.utils.ImageFactoryUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publish {

	String url;

	public Publish() {
		url = "http://api.server.example/activity/ActivityCompanyAdd.aspx";
	}

	/**
	 * IOException from the upload or body read propagates; JSON errors in the reply are only
	 * printed.
	 */
	public CuncResponse request(CreatActivity creatActivity) throws IOException {
		CuncResponse response = new CuncResponse();

		List<File> fileList = new ArrayList<File>();
		List<String> keyLiat = new ArrayList<String>();
		// Each image is decoded and recompressed before upload, and every file shares the part
		// name FileData, so keys and files stay the same length and index-aligned.
		for (int i = 0; i < creatActivity.pathList.size(); i++) {
			Bitmap bitmap = ImageFactoryUtil.getBitmap(creatActivity.pathList.get(i));
			File file = ImageFactoryUtil.compressImage2File(bitmap);
			fileList.add(file);
			keyLiat.add("FileData");
		}
		// Sized to pathList, which matches fileList because one file is added per path.
		File[] files = fileList.toArray(new File[creatActivity.pathList.size()]);
		String[] keys = keyLiat.toArray(new String[creatActivity.pathList.size()]);

		// Stays empty if the package-info lookup throws, since any exception there is swallowed.
		String version = "";
		try {
			version = MyApplication.getContext().getPackageManager()
					.getPackageInfo(MyApplication.getContext().getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		// 基本信息
		Param param1 = new OkHttpClientManager.Param("userid", creatActivity.userid);
		Param param2 = new OkHttpClientManager.Param("titles", creatActivity.titles);
		Param param3 = new OkHttpClientManager.Param("contents", creatActivity.contents);
		Param param4 = new OkHttpClientManager.Param("startTime", creatActivity.startTime);
		Param param5 = new OkHttpClientManager.Param("endtime", creatActivity.endTime);
		Param param14 = new OkHttpClientManager.Param("address", creatActivity.address);
		Param param6 = new OkHttpClientManager.Param("subtitles", creatActivity.subTitles);
		Param param7 = new OkHttpClientManager.Param("activityPwd", creatActivity.activityPwd);
		Param param8 = new OkHttpClientManager.Param("activitytemplateid", creatActivity.activityTemplateID);
		Param param9 = new OkHttpClientManager.Param("companyname", creatActivity.companyName);
		// flag is sent as its decimal text, so 1 becomes "1".
		Param param13 = new OkHttpClientManager.Param("flag", creatActivity.flag + "");

		// 额外信息
		Param param10 = new OkHttpClientManager.Param("version", version);
		Param param11 = new OkHttpClientManager.Param("apptype", "1");

		// token
		String timestamp = "" + System.currentTimeMillis();
		Param param12 = new OkHttpClientManager.Param("timestamp", timestamp);
		// The sign is computed from this same millisecond timestamp and the user id, so the
		// timestamp param and the sign always agree.
		String sign = Dp2pxUtil.getSign(timestamp, creatActivity.userid + "");
		Param param15 = new OkHttpClientManager.Param("sign", sign);

		Param params[] = null;

		// Only flag 1 adds groupnamelist, placed after apptype and before timestamp; otherwise the
		// same params are sent without it.
		if (creatActivity.flag == 1) {
			Param param = new OkHttpClientManager.Param("groupnamelist", creatActivity.groupNameList);
			params = new Param[] { param1, param2, param3, param4, param5, param14, param6, param7, param8, param9, param13, param10,
					param11, param, param12, param15 };
		} else {
			params = new Param[] { param1, param2, param3, param4, param5, param14, param6, param7, param8, param9, param13, param10,
					param11, param12, param15 };
		}

		// Sends the files under keys and the params together as one request and reads the full
		// reply text.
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
				// Only the last array element is kept; an empty array gives an empty string.
				bodyStr = responseJson.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodyStr;
	}

}
