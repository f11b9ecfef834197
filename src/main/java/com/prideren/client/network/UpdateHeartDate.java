/*
 * Uploads one heart-rate reading for a user and reads the server's status reply. encoding builds
 * the form body from the user id, the reading and the current local time, then appends the string
 * from SignUtil.getSin. request posts it through OkHttpClientManager.postSafe and copies status,
 * msg and datas into a CuncResponse. getBody and getHeart read the datas text afterwards, and each
 * keeps only the last array element.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.UpHeartData;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传心率数据
 *
 */
public class UpdateHeartDate {
    String url = "http://api.interface.example/Health/UploadHeartRate.aspx";

    /**
     * All three keys are required. If "datas" is missing, the JSONException is printed and
     * RespCode and errorMsg keep the values already copied.
     */
    public CuncResponse request(String userid, String heartrate) throws IOException {
        CuncResponse response = new CuncResponse();

        // OkHttp request.
        Response httpResponse = OkHttpClientManager.postSafe(url,
                encoding(userid, heartrate));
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
     * Starts from a new UpHeartData, so a body that is not an array returns an empty object rather
     * than null. With several elements, the last one wins.
     */
    public UpHeartData getHeart(String body) {
        UpHeartData heart = new UpHeartData();
        try {
            JSONArray jsonArray = new JSONArray(body);
            for (int i = 0; i < jsonArray.length(); i++) {
                com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
                        .parseObject(jsonArray.get(i).toString());
                heart = JSON.toJavaObject(json, UpHeartData.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return heart;
    }

    private String encoding(String userid, String heartrate) {
        // starttime comes from the device clock at the moment of encoding, in this pattern. The
        // caller does not supply it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = sdf.format(new Date());
        StringBuffer sb = new StringBuffer();
        sb.append("userid=" + userid);
        sb.append("&");
        sb.append("heartrate=" + heartrate);
        sb.append("&");
        sb.append("starttime=" + dateStr);
        // The sign text is appended straight after the starttime value; no separator is added
        // here.
        String sign = SignUtil.getSin();

        return sb.toString() + sign;
    }

}
