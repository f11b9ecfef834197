/*
 * Shares one OkHttp client across the network classes and sends blocking requests through it:
 * postSafe for text bodies, and UploadDelegate.post for multipart file uploads. The client stores
 * cookies in one CookieManager that accepts all of them, so a cookie set by one reply goes with
 * later requests until clearCookie empties the store. The timeouts set in the static block apply
 * to both paths.
 */
package com.prideren.client.network;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

/**
 * 同步网络请求
 */
public class OkHttpClientManager {
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");
    private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private static final OkHttpClient client = new OkHttpClient();
    private static final UploadDelegate uploadDelegate = new UploadDelegate();

    static {
        // Runs once when the class loads, before any request can use the client.
        client.setCookieHandler(cookieManager);
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * 按原样发送请求体：表单文本，或以"{"开头的JSON
     */
    public static Response postSafe(String url, String body) throws IOException {
        // Only the first non-blank character decides the type: ' {"a":1}' goes as JSON and
        // 'userid=5&count=10' as a form. The body itself is sent without trimming.
        MediaType type = body.trim().startsWith("{") ? JSON : FORM;
        Request request = new Request.Builder().url(url).post(RequestBody.create(type, body)).build();
        // execute blocks the calling thread and returns a Response for any HTTP status, error
        // codes included. Only transport failures throw IOException.
        return client.newCall(request).execute();
    }

    public static UploadDelegate getUploadDelegate() {
        return uploadDelegate;
    }

    public static void clearCookie() {
        cookieManager.getCookieStore().removeAll();
    }

    public static class UploadDelegate {
        /**
         * multipart表单上传，每个文件一个字段
         */
        public Response post(String url, String[] fileKeys, File[] files, Param[] params, Object tag) throws IOException {
            MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
            // params and files must not be null. Text fields are added first, then one part per
            // file under fileKeys[i], so fileKeys needs at least files.length entries.
            for (Param param : params) {
                builder.addFormDataPart(param.key, param.value);
            }
            for (int i = 0; i < files.length; i++) {
                // Each part carries the file's own name and is typed as an octet stream.
                builder.addFormDataPart(fileKeys[i], files[i].getName(), RequestBody.create(STREAM, files[i]));
            }
            // The tag is attached to the request so the call can be matched to its caller.
            Request request = new Request.Builder().url(url).post(builder.build()).tag(tag).build();
            return client.newCall(request).execute();
        }
    }

    /**
     * A single key-value text field for a multipart upload.
     */
    public static class Param {
        public String key;
        public String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
