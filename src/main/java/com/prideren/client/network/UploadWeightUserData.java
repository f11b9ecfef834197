/*
 * Sends one weight measurement for a user to the server and turns the JSON reply into a
 * CuncResponse. request builds a form-encoded body through encoding, posts it with
 * OkHttpClientManager.postSafe, and copies the reply's status, msg and datas into RespCode,
 * errorMsg and RespBody. getBody and getUserList then read the datas text, which is expected to be
 * a JSON array.
 */
package com.prideren.client.network;

import android.content.pm.PackageInfo;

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
 * 更新用户数据
 */
public class UploadWeightUserData {

    String url = "https://api.interface.healthapp.example/Health/WeightAdd.aspx";

    /**
     * Any IOException from the post or from reading the body goes to the caller. If the reply is
     * not JSON, or lacks a key, the JSONException is only printed. The response then keeps the
     * fields set before the failure, in the order status, msg, datas.
     */
    public CuncResponse request(int weightuserid, int userid, String height, String weight, String BMI, String muscle, String fat, String visceralfat,
                                String basalmetabolism, String water, String bone, String flag) throws IOException {
        CuncResponse response = new CuncResponse();
        Response resp = OkHttpClientManager.postSafe(this.url, encoding(weightuserid, userid, height, weight, BMI, muscle, fat, visceralfat,
                basalmetabolism, water, bone, flag));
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
     * Keeps only the text of the last array element. For example, [{"a":1},{"b":2}] gives {"b":2}.
     * An empty array or text that is not JSON gives "".
     */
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
     * The parameters go into the body unchanged and in a fixed order. protein and bodyage are
     * always sent as 0.
     */
    private String encoding(int weightuserid, int userid, String height, String weight, String BMI, String muscle, String fat, String visceralfat,
                            String basalmetabolism, String water, String bone, String flag) {
        String versionName = "";
        try {
            PackageInfo pinfo = MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {
        }
        StringBuffer sb = new StringBuffer();
        sb.append("weightuserid=" + weightuserid);
        sb.append("&");
        sb.append("userid=" + userid);
        sb.append("&");
        sb.append("height=" + height);
        sb.append("&");
        sb.append("weight=" + weight);
        sb.append("&");
        sb.append("BMI=" + BMI);
        sb.append("&");
        sb.append("muscle=" + muscle);
        sb.append("&");
        sb.append("fat=" + fat);
        sb.append("&");
        sb.append("visceralfat=" + visceralfat);
        sb.append("&");
        sb.append("basalmetabolism=" + basalmetabolism);
        sb.append("&");
        sb.append("water=" + water);
        sb.append("&");
        sb.append("protein=0");
        sb.append("&");
        sb.append("bone=" + bone);
        sb.append("&");
        sb.append("bodyage=0");
        sb.append("&");
        sb.append("flag="+flag);
        // No "&" is appended before this call because the string from getSin starts with "&".
        sb.append(SignUtil.getSin());
        return sb.toString();
    }

}
