/*
 * Posts a new body-measurement user for the logged-in account and maps the reply's status, msg and
 * datas into a CuncResponse. The form body is built by plain string joining with SignUtil's suffix
 * at the end. The call runs through OkHttpClientManager.postSafe and blocks until the reply
 * arrives, so callers run it off the UI thread.
 */
package com.prideren.client.network;

import com.prideren.client.application.MyApplication;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 添加体测用户
 */
public class AddWeightUser {

    String url  = "https://api.interface.healthapp.example/Health/WeightUserAdd.aspx";

    /**
     * If the reply is not JSON or lacks a key, the parse error is printed and parsing stops at the
     * first missing key. If status itself is missing, RespCode stays at -1.
     */
    public CuncResponse request(String name, String height, String sex, String date, String weight) throws IOException {
        CuncResponse response = new CuncResponse();
        Response resp = OkHttpClientManager.postSafe(this.url, encoding(name, height, sex, date, weight));
        String resp2 = resp.body().string();
        try {
            JSONObject tespJo = new JSONObject(resp2);
            response.RespCode = tespJo.getInt("status");
            response.errorMsg = tespJo.getString("msg");
            response.RespBody = tespJo.getString("datas");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Produces userid=..&truename=..&bodyheight=..&sex=..&birthday=..&goalweight=.. followed
     * directly by SignUtil.getSin() with no separator added here. Because it does not start with
     * {, postSafe sends it as a form.
     */
    private String encoding(String name, String height, String sex, String date, String weight) {
        StringBuffer sb = new StringBuffer();
        sb.append("userid="+MyApplication.getContext().getUserID());
        sb.append("&");
        sb.append("truename="+name);
        sb.append("&");
        sb.append("bodyheight="+height);
        sb.append("&");
        sb.append("sex="+sex);
        sb.append("&");
        sb.append("birthday="+date);
        sb.append("&");
        sb.append("goalweight="+weight);
        sb.append(SignUtil.getSin());
        return sb.toString();
    }

}
