// Stand-in for the Baidu push SDK class com.baidu.android.pushservice.PushManager, written from
// this app's callers, with only the member the app calls (startWork) plus read accessors. No
// push service and no network: it only records the api key that push was started with.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    private static volatile String apiKey;

    private PushManager() {
    }

    /** Records that push was started with apiKey (which may be null). */
    public static void startWork(Context context, int loginType, String apiKey) {
        // Keeps only the key, whereas the Baidu SDK's startWork starts its push service.
        PushManager.apiKey = apiKey;
    }

    // ---- Stand-in read accessors: the app does not call these. ----

    /** The api key given to the last startWork, or null. */
    public static String getStartedApiKey() {
        return apiKey;
    }
}
