/*
 * Posts a user id, a device id and a flag to the device-binding endpoint and reads back status,
 * msg and datas into a CuncResponse. The body is a key=value form string ending with
 * SignUtil.getSin's text. getMsgNum can turn the datas text into a MessageNum from the last
 * element of a JSON array. getBody does a similar last-element pick but returns raw JSON text.
 */
package com.prideren.client.network;

import com.alibaba.fastjson.JSON;
import com.prideren.client.entity.MessageNum;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传设备信息
 *
 */
public class UploadDeviceMessage {
    String url = "http://api.interface.example/other/DeviceBind.aspx";

    /**
     * userID is an int and is written in decimal, for example 12 becomes "userid=12".
     */
    public CuncResponse request(int userID, String deviceID, String flag) throws IOException {
        CuncResponse response = new CuncResponse();

        // OkHttp request.
        Response httpResponse = OkHttpClientManager.postSafe(url,
                encoding(userID, deviceID, flag));
        String resp = httpResponse.body().string();

        try {
            JSONObject tespJo = new JSONObject(resp);
            response.RespCode = tespJo.getInt("status");
            response.errorMsg = tespJo.getString("msg");
            // A reply without "datas" throws here. The exception is printed, and RespCode and
            // errorMsg are already set.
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
     * Returns null for an empty array or a non-array body. Because Exception is caught inside the
     * loop's try, an element that fails to map leaves num holding the previous element's value.
     */
    public MessageNum getMsgNum(String body) {
        MessageNum num = null;
        try {
            JSONArray jsonArray = new JSONArray(body);
            for (int i = 0; i < jsonArray.length(); i++) {
                com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
                        .parseObject(jsonArray.get(i).toString());
                num = JSON.toJavaObject(json, MessageNum.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;

    }

    /**
     * For example, (12, "abc", "1") gives "userid=12&deviceid=abc&flag=1" followed by the sign
     * text.
     */
    private String encoding(int userID, String deviceID, String flag) {
        StringBuffer sb = new StringBuffer();
        sb.append("userid=" + userID);
        sb.append("&");
        sb.append("deviceid=" + deviceID);
        sb.append("&");
        sb.append("flag=" + flag);
        String sign = SignUtil.getSin();
        return sb.toString() + sign;
    }

}
