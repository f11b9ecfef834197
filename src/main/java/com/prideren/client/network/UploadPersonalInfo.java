/*
 * Uploads a profile photo as one multipart request through OkHttpClientManager's upload delegate,
 * and returns the server's status, msg and datas in a CuncResponse. Alongside the file, it sends
 * the user id, a millisecond timestamp, a sign from Dp2pxUtil.getSign computed over that timestamp
 * and the user id, the app version and a fixed app type. getHeadUrl then pulls the "photo" field
 * out of the last object of the datas array via getBody.
 */
package com.prideren.client.network;

import android.util.Log;

import com.prideren.client.application.MyApplication;
import com.prideren.client.utils.Dp2pxUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传头像
 */
public class UploadPersonalInfo {
    String url = "http://api.interface.example/user/UpLoadPhoto.aspx";

    public CuncResponse request(String picPath, String userId) throws IOException {
        CuncResponse response = new CuncResponse();

        // The file goes under part name "Filedata"; keys and files are paired by position.
        File file = new File(picPath);
        String[] keys = new String[]{"Filedata"};
        File[] files = new File[]{file};
        // If the package lookup throws, version stays "" and the upload is still sent.
        String version = "";
        try {
            version = MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }

        // One millisecond value serves both the timestamp part and the sign, so the two always
        // match.
        String time = System.currentTimeMillis() + "";
        OkHttpClientManager.Param param = new OkHttpClientManager.Param("userId", userId);
        OkHttpClientManager.Param timestamp = new OkHttpClientManager.Param("timestamp", time);
        OkHttpClientManager.Param sign = new OkHttpClientManager.Param("sign", Dp2pxUtil.getSign(time, userId + ""));
        OkHttpClientManager.Param version1 = new OkHttpClientManager.Param("version", version);
        OkHttpClientManager.Param appType = new OkHttpClientManager.Param("appType", "1");

        // Five text parts, with no name field, are passed in this order.
        OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{param, timestamp, sign, version1, appType};

        // OkHttp request.
        String resp = OkHttpClientManager.getUploadDelegate().post(url, keys, files, params, null).body().string();

        try {
            JSONObject tespJo = new JSONObject(resp);
            response.RespCode = tespJo.getInt("status");
            response.errorMsg = tespJo.getString("msg");
            response.RespBody = tespJo.getString("datas");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /*
     * 取出消息体的内容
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
            // Logs the failure before returning "", so a non-array body shows up in the log as
            // well as the stack trace.
            Log.e("afei", "---->" + e.toString());
            e.printStackTrace();
        }
        return bodyStr;
    }

    /**
     * The local url shadows the endpoint field. Returns "" when getBody yields "" or the object
     * lacks "photo".
     */
    public String getHeadUrl(String body) {
        String url = "";
        try {
            JSONObject jsonObject = new JSONObject(getBody(body));
            url = jsonObject.getString("photo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

}
