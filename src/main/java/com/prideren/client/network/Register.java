/*
 * Registers an account. request form-encodes the login id, the hashed password, the device name,
 * the channel and the SMS code, posts them with postSafe, and wraps status, msg and datas in a
 * CuncResponse. getMemberInfo then turns that datas string into a User by way of getBody, which
 * picks one object out of a JSON array.
 */
package com.prideren.client.network;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.User;
import com.prideren.client.utils.MD5Util;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册网络请求类
 */
public class Register {
    String url = "https://api.fitness.example/user/Registr.aspx";

    public CuncResponse request(String loginid, String password, String devicename, String channelid, String version,
                                String messageCode) throws IOException {
        CuncResponse response = new CuncResponse();

        Response httpResponse = OkHttpClientManager.postSafe(url,
                encoding(loginid, password, devicename, channelid, version, messageCode));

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
     * Walks the array and overwrites bodyStr on every pass, so the result is the text of the last
     * object; an empty array or unparsable input yields "".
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
            Log.e("tester", "---->" + e.toString());
            e.printStackTrace();
        }
        return bodyStr;
    }

    /**
     * Returns null when fastjson rejects the text; only fastjson's JSONException is caught here,
     * because org.json errors are already absorbed inside getBody.
     */
    public User getMemberInfo(String body) {
        User memberInfo = null;
        try {
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(getBody(body));
            memberInfo = JSON.toJavaObject(json, User.class);
        } catch (com.alibaba.fastjson.JSONException e) {
            Log.e("tester", "---->" + e.toString());
            e.printStackTrace();
        }
        return memberInfo;
    }

    /**
     * Builds "loginid=…&pwd=…&devicename=…&channelid=…&code=…" and appends the SignUtil.getSin()
     * output directly after the code value, with no separator added here.
     */
    private String encoding(String loginid, String pwd, String devicename,
                            String channelid, String version, String code) {

        StringBuffer sb = new StringBuffer();

        sb.append("loginid=" + Uri.encode(loginid));
        sb.append("&");
        // The password leaves the device only as its MD5Util encoding, lower-cased so the letter
        // case is stable.
        sb.append("pwd=" + MD5Util.encode(pwd).toLowerCase());
        sb.append("&");
        sb.append("devicename=" + Uri.encode(devicename));
        sb.append("&");
        sb.append("channelid=" + channelid);
        sb.append("&");
        sb.append("code=" + code);

        return sb.toString() + SignUtil.getSin();
    }
}
