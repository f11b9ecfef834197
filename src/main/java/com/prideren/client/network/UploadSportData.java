/*
 * Uploads a sport summary for one user: steps, goal steps, finish rate, use time, distance,
 * calories and run time. encoding joins these into a key=value form string followed by
 * SignUtil.getSin's text. request posts it to the endpoint held in Global.UPLOADRUNLIST and copies
 * status, msg and datas into a CuncResponse. getUserList turns a JSON array into WeightUser
 * objects and keeps every element. getBody keeps only the last element.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.WeightUser;
import com.prideren.client.global.Global;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传运动数据
 *
 */
public class UploadSportData {
    /**
     * The endpoint comes from the Global constant rather than a literal in this class.
     */
    String url = Global.UPLOADRUNLIST;

    /**
     * Every value except userid arrives as a string and is written unchanged, so callers decide
     * its format and units.
     */
    public CuncResponse request(int userid, String steps, String goalsteps,
                                String finishrate,String usertime,
                                String distance,String calories,String runtime) throws IOException {
        CuncResponse response = new CuncResponse();

        // OkHttp request.
        Response httpResponse = OkHttpClientManager.postSafe(url,
                encoding(userid, steps,goalsteps,finishrate,usertime,distance,calories,runtime));
        String resp = httpResponse.body().string();

        try {
            JSONObject tespJo = new JSONObject(resp);
            response.RespCode = tespJo.getInt("status");
            response.errorMsg = tespJo.getString("msg");
            // A reply without "datas" throws. RespCode and errorMsg stay filled and RespBody stays
            // unset.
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
            e.printStackTrace();
        }
        return bodyStr;
    }

    /**
     * Never returns null. A non-array body gives an empty list. If element 3 of 5 fails to map,
     * the list holds the first two and parsing stops.
     */
    public List<WeightUser> getUserList(String body) {
        List<WeightUser> userList = new ArrayList<WeightUser>();
        try {
            JSONArray jsonArray = new JSONArray(body);
            for (int i = 0; i < jsonArray.length(); i++) {
                com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
                        .parseObject(jsonArray.get(i).toString());
                WeightUser user = JSON.toJavaObject(json,
                        WeightUser.class);
                userList.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userList;

    }

    /**
     * Fields always go in this order. For example, (5, "1000", "8000", …) starts
     * "userid=5&steps=1000&goalsteps=8000&" and ends with "runtime=…" plus the sign text.
     */
    private String encoding(int userid, String steps, String goalsteps, String finishrate, String usertime, String distance, String calories, String runtime) {
        StringBuffer sb = new StringBuffer();
        sb.append("userid=" + userid);
        sb.append("&");
        sb.append("steps=" + steps);
        sb.append("&");
        sb.append("goalsteps="+goalsteps);
        sb.append("&");
        sb.append("finishrate="+finishrate);
        sb.append("&");
        sb.append("usertime="+usertime);
        sb.append("&");
        sb.append("distance="+distance);
        sb.append("&");
        sb.append("calories="+calories);
        sb.append("&");
        sb.append("runtime="+runtime);
        String sign = SignUtil.getSin();
        return sb.toString() + sign;
    }

}
