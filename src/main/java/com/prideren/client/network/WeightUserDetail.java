/*
 * Fetches the weight records of one weight user, page by page, and maps the reply into a
 * CuncResponse. getWeightUserDetail then turns the first element of the datas array into a
 * WeightUserDetailEntity. Requests are signed with the SignUtil suffix, like the sibling list and
 * upload calls.
 */
package com.prideren.client.network;

import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSON;
import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.WeightUserDetailEntity;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 获取用户详情
 */
public class WeightUserDetail {

    String url  = "https://api.interface.healthapp.example/Health/WeightList.aspx";

    /**
     * weightuserid picks the person, and startIndex/count pick the page. Errors behave as in the
     * other request methods: an IOException propagates and a JSON error is only printed.
     */
    public CuncResponse request(int weightuserid,int startIndex,int count) throws IOException {
        CuncResponse response = new CuncResponse();
        Response resp = OkHttpClientManager.postSafe(this.url, encoding(weightuserid,startIndex,count));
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

    // 获取用户详情
    public WeightUserDetailEntity getWeightUserDetail(String body){
        WeightUserDetailEntity detail = new WeightUserDetailEntity();
        try {
            JSONArray jsonArray = new JSONArray(body);
                com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(jsonArray.get(0).toString());
                detail = JSON.toJavaObject(json, WeightUserDetailEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return detail;
    }

    /**
     * The logged-in userid comes first.
     */
    private String encoding(int weightuserid,int startIndex,int count) {
        String versionName = "";
        try {
            PackageInfo pinfo = MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {
        }
        StringBuffer sb = new StringBuffer();
        sb.append("userid="+MyApplication.getContext().getUserID());
        sb.append("&");
        sb.append("weightuserid="+weightuserid);
        sb.append("&");
        // The key is lowercase "startindex" here, while WeightSuperviseList sends "startIndex".
        sb.append("startindex="+startIndex);
        sb.append("&");
        sb.append("count="+count);
        sb.append(SignUtil.getSin());
        return sb.toString();
    }

}
