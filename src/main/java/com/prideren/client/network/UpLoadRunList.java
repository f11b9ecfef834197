/*
 * Uploads run records. encoding serialises an UpLoadRun into one JSON object holding the version,
 * app type, user id, timestamp, signature, an empty sleepdatas field and a rundatas array, and
 * request posts that text with postSafe. Only status and msg are copied back.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.Rundata;
import com.prideren.client.entity.UpLoadRun;
import com.prideren.client.entity.User;
import com.prideren.client.global.Global;
import com.prideren.client.utils.Dp2pxUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运动信息上传网络请求类
 */

public class UpLoadRunList {
    String url = Global.UPLOADRUNLIST;

    /**
     * Unlike the form-encoded requests, the body here is JSON text; IOException propagates, and a
     * malformed reply leaves the CuncResponse partly filled.
     */
    public CuncResponse request(UpLoadRun upLoadRun) throws IOException {
        CuncResponse response = new CuncResponse();

        Response httpResponse = OkHttpClientManager.postSafe(url, encoding(upLoadRun));

        String resp = httpResponse.body().string();

        try {
            JSONObject responseJo = new JSONObject(resp);
            response.RespCode = responseJo.getInt("status");
            response.errorMsg = responseJo.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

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
     * Only the last object of the array, as chosen by getBody, becomes the User; a fastjson parse
     * failure returns null.
     */
    public User getMemberInfo(String body) {
        User memberInfo = null;
        try {
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(getBody(body));
            memberInfo = JSON.toJavaObject(json, User.class);
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return memberInfo;
    }

    private String encoding(UpLoadRun upLoadRun) {

        // The clock is read once, so the timestamp field and the signature are built from the same
        // value.
        long timestamp = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            // A failed package lookup is swallowed, and version is then sent as "".
            String version = "";
            try {
                version = MyApplication.getContext().getPackageManager()
                        .getPackageInfo(MyApplication.getContext().getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            jsonObject.put("version", version);
            jsonObject.put("appType", "1");
            jsonObject.put("userid", "" + MyApplication.getContext().getUserID());
            jsonObject.put("timestamp", timestamp + "");
            jsonObject.put("sign", Dp2pxUtil.getSign(timestamp + "",
                    MyApplication.getContext().getUserID() + ""));
            jsonObject.put("sleepdatas", "");
            JSONArray rundataArray = new JSONArray();
            // Each Rundata becomes one object with the seven fields UserTime, Distance, GoalSteps,
            // FinishRate, Steps, Calories and RunTime, kept in list order; a null rundatas list
            // would throw here, outside the JSONException catch.
            for (Rundata rundata : upLoadRun.rundatas) {
                JSONObject jb = new JSONObject();
                jb.put("UserTime", rundata.UserTime);
                jb.put("Distance", rundata.Distance);
                jb.put("GoalSteps", rundata.GoalSteps);
                jb.put("FinishRate", rundata.FinishRate);
                jb.put("Steps", rundata.Steps);
                jb.put("Calories", rundata.Calories);
                jb.put("RunTime", rundata.RunTime);
                rundataArray.put(jb);
            }
            jsonObject.put("rundatas", rundataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();


    }
}
