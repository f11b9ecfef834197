/*
 * Asks the server whether an app upgrade exists by posting the current version number as a form
 * string, and turns the reply into a CuncResponse. The method that does this is response(), not
 * request(). Callers then pass RespBody to getAppInfo. getAppInfo uses getBody to take the last
 * object of the "datas" array and maps it onto UpGradeApp with fastjson. Parse errors are printed
 * and swallowed, so only the network read can throw.
 */
package com.prideren.client.network;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.UpGradeApp;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查应用版本更新
 *
 */
public class UpdateAPPVersion {
    String url = "http://api.interface.example/Other/Upgrade.aspx";

    /**
     * Fields copied before a parse error stay set. For example, a reply with "status" but no "msg"
     * fills RespCode and leaves errorMsg and RespBody as they were created.
     */
    public CuncResponse response(String versionno) throws IOException {
        CuncResponse response = new CuncResponse();

        // OkHttp request.
        Response httpResponse = OkHttpClientManager.postSafe(url,
                encoding(versionno));
        String resp = httpResponse.body().string();

        try {
            JSONObject jsonObject = new JSONObject(resp);
            response.RespCode = jsonObject.getInt("status");
            response.errorMsg = jsonObject.getString("msg");
            // Checks the raw reply text for "datas", not the parsed keys. A reply without it
            // leaves RespBody unset instead of failing.
            if (resp.contains("datas")) {
                response.RespBody = jsonObject.getString("datas");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /*
     * 取出消息体的内容
     */
    public String getBody(String body) {
        // Each pass overwrites bodyStr, so for an array of three objects only the third is
        // returned. An empty array or a non-array input gives "".
        String bodyStr = "";
        try {
            JSONArray bodyArry = new JSONArray(body);
            for (int i = 0; i < bodyArry.length(); i++) {
                JSONObject responseJson = bodyArry.optJSONObject(i);
                bodyStr = responseJson.toString();
            }
        } catch (JSONException e) {
            Log.e("afei", "---->" + e.toString());
            e.printStackTrace();
        }
        return bodyStr;
    }

    /**
     * Returns null when fastjson rejects the text from getBody.
     */
    public UpGradeApp getAppInfo(String body) {
        UpGradeApp gradeApp = null;
        try {
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
                    .parseObject(getBody(body));
            gradeApp = JSON.toJavaObject(json, UpGradeApp.class);
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return gradeApp;
    }

    /**
     * For example, "1.2" becomes "versionno=1.2".
     */
    private String encoding(String versionno) {
        StringBuffer sb = new StringBuffer();
        sb.append("versionno=" + versionno);
        return sb.toString();
    }

}
