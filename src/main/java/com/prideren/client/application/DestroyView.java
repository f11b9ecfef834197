/*
 * Keeps one process-wide list of activities so they can all be finished at once. Screens register
 * through addActivity. exit finishes each one that is still open and then empties the list.
 */
package com.prideren.client.application;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的界面，退出登录或退出程序时一起关闭
 */
public class DestroyView {
    private static final DestroyView instance = new DestroyView();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static DestroyView getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 关闭记录的界面，不结束进程
     */
    public void exit() {
        for (Activity activity : activities) {
            // Activities already finishing are skipped, so finish is not called twice on them.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    public void onLowMemory() {
        System.gc();
    }
}
