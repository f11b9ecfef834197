/*
 * Resets a password using the phone number and a verification code, sending the new password only
 * in hashed form. The reply's status, msg and datas go into a CuncResponse. The call blocks until
 * the server answers.
 */
package com.prideren.client.network;

import com.prideren.client.utils.MD5Util;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码网络请求类
 */
public class GetFindPwd {
    String url = "https://api.fitness.example/User/FindPwd.aspx";

    public CuncResponse request(String phone, String pwd, String code) throws IOException {
        CuncResponse response = new CuncResponse();

        Response httpResponse = OkHttpClientManager.postSafe(url, encoding(phone, pwd, code));

        // Reads the whole body first. A parse failure is printed, and RespCode then stays at -1
        // unless status was already read.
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

    private String encoding(String phone, String pwd, String code) {

        StringBuffer sb = new StringBuffer();

        sb.append("phone=" + phone);
        sb.append("&");
        // The password goes out as MD5Util.encode's result in lower case, never as entered; phone
        // and code are sent as given.
        sb.append("pwd=" + MD5Util.encode(pwd).toLowerCase());
        sb.append("&");
        sb.append("code=" + code);

        return sb.toString() + SignUtil.getSin();
    }
}
