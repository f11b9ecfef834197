/*
 * Uploads stored sleep records as one JSON text. encoding assembles the app version, a fixed app
 * type, the user id held by MyApplication, a millisecond timestamp, a sign from Dp2pxUtil.getSign
 * over that timestamp and id, and the sleepdatas value from SleepDateManager.getDate4JSON. request
 * posts that string through postSafe and keeps status and msg. getMemberInfo maps the last object
 * of a JSON array onto a User via getBody, and returns null when fastjson rejects it.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.User;
import com.prideren.client.manager.SleepDateManager;
import com.prideren.client.utils.Dp2pxUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传睡眠数据
 */
public class UploadSleepData {
    String url = "http://api.interface.upload.run.example/UpLoadSleepList.aspx";


    /**
     * RespBody is never set here; only status and msg are read from the reply.
     */
    public CuncResponse request(SleepDateManager instance) throws IOException {
        CuncResponse response = new CuncResponse();

        // OkHttp request.
        Response httpResponse = OkHttpClientManager.postSafe(url,
                encoding(instance));
        String resp = httpResponse.body().string();

        try {
            JSONObject tespJo = new JSONObject(resp);
            response.RespCode = tespJo.getInt("status");
            response.errorMsg = tespJo.getString("msg");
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
            e.printStackTrace();
        }
        return bodyStr;
    }

    public User getMemberInfo(String body) {
        User memberInfo = null;
        try {
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
                    .parseObject(getBody(body));
            memberInfo = JSON.toJavaObject(json, User.class);
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return memberInfo;
    }

    private String encoding(SleepDateManager instance) {

        // Read once, so the numeric timestamp and the string given to getSign carry the same
        // millisecond value.
        long curTime = System.currentTimeMillis();

        JSONObject jsonObject = new JSONObject();
        try {
            String version;
            try {
                // Falls back to "" when the package lookup fails, so "version" is always present.
                version = MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0).versionName;
            } catch (Exception e) {
                version = "";
            }
            jsonObject.put("version", version);
            jsonObject.put("appType", "1");
            // The user id comes from the application context, not from the caller or the
            // SleepDateManager.
            jsonObject.put("userid", MyApplication.getContext().getUserID());
            jsonObject.put("timestamp", curTime);
            jsonObject.put("sign", Dp2pxUtil.getSign(curTime + "", MyApplication.getContext().getUserID() + ""));
            jsonObject.put("sleepdatas", "");//要处理的数据
            // sleepdatas carries whatever getDate4JSON returns. A JSONException here is printed,
            // and the fields put so far are still sent.
            jsonObject.put("sleepdatas",instance.getDate4JSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is a JSON object string, unlike the key=value forms the other uploaders build.
        return jsonObject.toString();
    }
}
