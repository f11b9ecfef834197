/*
 * Uploads case images for a user as a multipart request. Each given image path is compressed to a
 * file, every file is sent under the same "FileData" key, and signed form fields go alongside. The
 * reply's status and msg are copied into a CuncResponse; RespBody is not set.
 */
package com.prideren.client.network;

import android.graphics.Bitmap;
import android.util.Log;

import com.prideren.client.application.MyApplication;
import com.prideren.client.utils.Dp2pxUtil;
import com.prideren.client.utils.ImageFactoryUtil;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端提交病例信息
 */
public class SubmitCase {
    String url = "http://api.fitness.example/Health/UpLoadDisease.aspx";

    /**
     * keys and files are built in the same loop and sized from pathList, so index i of each refers
     * to the same image; an empty pathList gives empty arrays.
     */
    public CuncResponse request(List<String> pathList, String userId) throws IOException {
        CuncResponse response = new CuncResponse();
        List<File> fileList = new ArrayList<File>();
        List<String> keyLiat = new ArrayList<String>();
        for (int i = 0; i < pathList.size(); i++) {
            // Each image is decoded to a Bitmap and then written out by ImageFactoryUtil as a
            // compressed file, and that file is what gets uploaded instead of the source image.
            Bitmap bitmap = ImageFactoryUtil.getBitmap(pathList.get(i));
            File file = ImageFactoryUtil.compressImage2File(bitmap);
            fileList.add(file);
            keyLiat.add("FileData");

        }
        File[] files = fileList.toArray(new File[pathList.size()]);
        Log.e("files", "files=======" + files.toString());
        String[] keys = keyLiat.toArray(new String[pathList.size()]);

        // If the package lookup throws, version stays "" and the upload still goes out.
        String version = "";
        try {
            version = MyApplication.getContext().getPackageManager()
                    .getPackageInfo(MyApplication.getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        OkHttpClientManager.Param param = new OkHttpClientManager.Param("userid", userId);
        // A single millisecond timestamp string feeds both the timestamp field and
        // Dp2pxUtil.getSign together with the user id, so both values must come from one read of
        // the clock.
        String time = System.currentTimeMillis() + "";
        OkHttpClientManager.Param timestamp = new OkHttpClientManager.Param("timestamp", time);
        OkHttpClientManager.Param sign = new OkHttpClientManager.Param("sign", Dp2pxUtil.getSign(time, userId + ""));
        OkHttpClientManager.Param version1 = new OkHttpClientManager.Param("version", version);
        OkHttpClientManager.Param appType = new OkHttpClientManager.Param("appType", "1");

        OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                param, timestamp, sign,
                version1, appType
        };
        Response httpResponse = OkHttpClientManager.getUploadDelegate().post(url, keys, files, params, null);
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
}
