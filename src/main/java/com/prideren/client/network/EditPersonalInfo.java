/*
 * Sends the user's edited profile to the server and returns the reply as a CuncResponse. The User
 * fields are joined into one form string with SignUtil's suffix. The request blocks until the
 * reply arrives, and a reply that cannot be parsed keeps RespCode at -1.
 */
package com.prideren.client.network;

import com.prideren.client.entity.User;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人资料
 */
public class EditPersonalInfo {
    String url = "http://api.interface.example/user/EditUserInfo.aspx";

    public CuncResponse request(User user) throws IOException {
        CuncResponse response = new CuncResponse();

        // OkHttp request.
        Response httpResponse = OkHttpClientManager.postSafe(url, encoding(user));
        // The body is read as text before any parsing. A missing key stops parsing there, leaving
        // later fields null.
        String resp = httpResponse.body().string();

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

    private String encoding(User user) {
        StringBuffer sb = new StringBuffer();
        // Fields go in a fixed order, from userid to birthday, with no escaping. Java string
        // joining turns a null field into the text null, so it is sent as that word.
        sb.append("userid=" + user.userid);
        sb.append("&");
        sb.append("nickname=" + user.nickname);
        sb.append("&");
        sb.append("truename=" + user.truename);
        sb.append("&");
        sb.append("sex=" + user.sex);
        sb.append("&");
        sb.append("goalstep=" + user.goalstep);
        sb.append("&");
        sb.append("cardid=" + user.cardid);
        sb.append("&");
        sb.append("height=" + user.height);
        sb.append("&");
        sb.append("email=" + user.email);
        sb.append("&");
        sb.append("weight=" + user.weight);
        sb.append("&");
        sb.append("phone=" + user.phone);
        sb.append("&");
        sb.append("birthday=" + user.birthday);
        // SignUtil's suffix is added with no & of its own between it and the birthday value.
        String sign = SignUtil.getSin();
        return sb.toString() + sign;
    }
}
