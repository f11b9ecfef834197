/*
 * Posts one recorded run track to the server and reads back status, msg and datas into a
 * CuncResponse. encoding writes nine fields as a key=value form string in a fixed order, then
 * appends SignUtil.getSin's text. This class has no helpers for parsing datas, so callers read
 * RespBody themselves.
 */
package com.prideren.client.network;

import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传轨迹线路
 *
 */
public class UploadTrackLines {
    String url = "https://api.interface.example/Run/RunTrailAdd.aspx";

    /**
     * Every value except userID is a string passed through untouched, including lbs and flag.
     */
    public CuncResponse request(int userID, String startTime, String endTime, String distance,
                                String useTime, String averagespeed, String calorie,
                                String lbs, String flag) throws IOException {
        CuncResponse response = new CuncResponse();
        // OkHttp request.
        Response httpResponse = OkHttpClientManager.postSafe(url,
                encoding(userID, startTime,endTime,distance,useTime,averagespeed,calorie,lbs,flag));
        String resp = httpResponse.body().string();

        try {
            JSONObject tespJo = new JSONObject(resp);
            response.RespCode = tespJo.getInt("status");
            response.errorMsg = tespJo.getString("msg");
            // A reply missing "datas" throws. The exception is printed, and RespCode and errorMsg
            // keep the values already copied.
            response.RespBody = tespJo.getString("datas");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * For example, userID 3 with starttime "s" and endtime "e" begins
     * "userid=3&starttime=s&endtime=e&". The output ends with "flag=…" immediately followed by the
     * sign text.
     */
    private String encoding(int userID, String startTime, String endTime, String distance,
                            String useTime, String averagespeed, String calorie, String lbs,
                            String flag) {
        StringBuffer sb = new StringBuffer();
        sb.append("userid=" + userID);
        sb.append("&");
        sb.append("starttime=" + startTime);
        sb.append("&");
        sb.append("endtime=" + endTime);
        sb.append("&");
        sb.append("distance=" + distance);
        sb.append("&");
        sb.append("usetime=" + useTime);
        sb.append("&");
        sb.append("averagespeed=" + averagespeed);
        sb.append("&");
        sb.append("calorie=" + calorie);
        sb.append("&");
        sb.append("lbs=" + lbs);
        sb.append("&");
        sb.append("flag=" + flag);
        String sign = SignUtil.getSin();

        return sb.toString() + sign;
    }

}
