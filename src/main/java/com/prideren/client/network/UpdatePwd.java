/*
 * Sends a password change for a user. encoding joins userid and newpwd into a form string followed
 * by SignUtil.getSin's text, and request posts it with postSafe and keeps status and msg in a
 * CuncResponse. getMemberInfo maps a body string onto a User, taking the last object of a JSON
 * array via getBody. request does not fill RespBody, so that input must come from elsewhere.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.User;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码
 *
 */
public class UpdatePwd {
    String url = "https://api.interface.example/user/UpdatePwd.aspx";

    public CuncResponse request(String userId, String password) throws IOException {
        CuncResponse response = new CuncResponse();

        // OkHttp request.
        Response httpResponse = OkHttpClientManager.postSafe(url,
                encoding(userId, password));
        String resp = httpResponse.body().string();

        // Only status and msg are read. "datas" is ignored, so RespBody keeps its initial value.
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

    /**
     * Returns null when fastjson rejects the output of getBody.
     */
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

    /**
     * For example, userId "7" and password "abc" give "userid=7&newpwd=abc" followed by the sign
     * text.
     */
    private String encoding(String userId, String password) {
        StringBuffer sb = new StringBuffer();
        sb.append("userid=" + userId);
        sb.append("&");
        sb.append("newpwd=" + password);
        String sign = SignUtil.getSin();
        return sb.toString() + sign;
    }
}
