/*
 * Converts dp lengths to pixels and builds a request signature from a timestamp and a user id.
 */
package com.prideren.client.utils;

import android.content.Context;

public class Dp2pxUtil {
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 与SignUtil相同的签名
     */
    public static String getSign(String timestamp, String userId) {
        // The order of the parts matters: timestamp, then the fixed middle string, then userId.
        return MD5Util.encode(timestamp + "YOUR_SIGN_SALT" + userId);
    }
}
