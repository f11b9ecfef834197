/*
 * Requests one page of weight users for the logged-in user and maps the JSON reply into a
 * CuncResponse. The request has the same parsing shape as the other upload and detail calls:
 * status, msg and datas go into the response. getUserList then turns the datas array into
 * WeightUser objects.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.WeightUser;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 获取用户列表
 */
public class WeightSuperviseList {

    String url  = "https://api.interface.healthapp.example/Health/WeightUserList.aspx";

    /**
     * startIndex and count pick the page. An IOException reaches the caller, and a malformed reply
     * leaves the response partly filled.
     */
    public CuncResponse request(int startIndex,int count) throws IOException {
        CuncResponse response = new CuncResponse();
        Response resp = OkHttpClientManager.postSafe(this.url, encoding(startIndex,count));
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

    public String getBody(String body){
        String bodyStr = "";
        try {
            JSONArray bodyArry = new JSONArray(body);
            for (int i= 0; i < bodyArry.length(); i++) {
                JSONObject responseJson = bodyArry.optJSONObject(i);
                bodyStr = responseJson.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bodyStr;
    }

    // 获取用户列表
    public List<WeightUser> getUserList(String body){
        List<WeightUser> users = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(body);
            for (int i=0; i<jsonArray.length(); i++){
                com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(jsonArray.get(i).toString());
                WeightUser user = JSON.toJavaObject(json, WeightUser.class);
                users.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return users;
    }


    /**
     * userid is not a parameter. It comes from the application context at call time, and the
     * signing suffix from getSin is appended last.
     */
    private String encoding(int startIndex,int count) {
        StringBuffer sb = new StringBuffer();
        sb.append("startIndex="+startIndex);
        sb.append("&");
        sb.append("count="+count);
        sb.append("&");
        sb.append("userid="+MyApplication.getContext().getUserID());
        sb.append(SignUtil.getSin());
        return sb.toString();
    }

}
