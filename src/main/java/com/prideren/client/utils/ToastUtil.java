/*
 * Shows short toasts from any thread by posting them to the main looper, where the application's
 * toast manager displays them.
 */
package com.prideren.client.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.prideren.client.application.MyApplication;

/**
 * 提示信息，可在任意线程调用
 */
public class ToastUtil {
    /**
     * Bound to the main looper when the class loads, so every posted message runs on the UI
     * thread, whatever thread calls toast.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void toast(final String msg) {
        if (msg == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                MyApplication.ToastMgr.builder.display(msg, Toast.LENGTH_SHORT);
            }
        });
    }
}
