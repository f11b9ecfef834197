/*
 * Searches for other users by phone number: request posts the URI-encoded phone and the current
 * user's id with the signature suffix, then getFriendsList binds the datas array to Friend
 * objects. Parse failures in getBody and getFriendsList are logged under the tag "tester" as well
 * as printed.
 */
package com.prideren.client.network;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.Friend;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索好友
 */
public class SearchFriendsList {
    String url = "http://api.fitness.example/Friends/GetSearchFriendsList.aspx";

    /**
     * IOException from the post propagates; a reply that fails JSON parsing returns a CuncResponse
     * whose fields are unset or only partly filled.
     */
    public CuncResponse request(String phone) throws IOException {
        CuncResponse response = new CuncResponse();

        Response httpResponse = OkHttpClientManager.postSafe(url, encoding(phone));

        String resp = httpResponse.body().string();

        try {
            JSONObject responseJo = new JSONObject(resp);
            response.RespCode = responseJo.getInt("status");
            response.errorMsg = responseJo.getString("msg");
            response.RespBody = responseJo.getString("datas");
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
            Log.e("tester", "---->" + e.toString());
            e.printStackTrace();
        }
        return bodyStr;
    }

    /**
     * Each element is re-parsed by fastjson into a Friend and added in order. An exception stops
     * the loop, so the list holds the friends read before the failure, and it is empty rather than
     * null when none were read.
     */
    public List<Friend> getFriendsList(String body) {
        List<Friend> friends = new ArrayList<Friend>();
        try {
            JSONArray jsonArray = new JSONArray(body);

            for (int i = 0; i < jsonArray.length(); i++) {
                com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(jsonArray.get(i).toString
                        ());
                Friend friend = JSON.toJavaObject(json, Friend.class);
                friends.add(friend);
            }
        } catch (Exception e) {
            Log.e("tester", "---->" + e.toString());
            e.printStackTrace();
        }
        return friends;
    }

    /**
     * The key is "Phone" with a capital P, while userid is lower case. The searching user's id
     * comes from MyApplication, and SignUtil.getSin() is appended after it.
     */
    private String encoding(String phone) {

        StringBuffer sb = new StringBuffer();

        sb.append("Phone=" + Uri.encode(phone));
        sb.append("&");
        sb.append("userid=" + MyApplication.getContext().getUserID());

        return sb.toString() + SignUtil.getSin();
    }

}
