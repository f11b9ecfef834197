/*
 * Reads push settings: a string from the app manifest's application meta-data, or the channel id
 * saved through SPUtil. Each returns a fallback instead of throwing.
 */
package com.prideren.client.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 百度推送的参数
 */
public class BDPushUtil {
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // Returns null when the application has no meta-data, or when the key is missing or
            // its value is not a string.
            return metaData == null ? null : metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 推送通道标识，没有推送回调保存时为空
     */
    public static String getChannelId(Context context) {
        // A String default sends SPUtil.getParam down its string branch, so the cast holds; an
        // unsaved id comes back as the default.
        return (String) SPUtil.getParam(context, "channel_id", "");
    }
}
