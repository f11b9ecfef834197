/*
 * Gives every activity the same startup order and a local broadcast channel addressed by its own
 * class name. onCreate passes the activity to DestroyView, asks the subclass for its layout,
 * registers a receiver for actions equal to TAG, then runs bindViews, bindListener and initData in
 * that order. Each incoming broadcast is unpacked into its broad_type extra and handed to
 * getLocalBroad, and the receiver is unregistered in onDestroy.
 */
package com.prideren.client.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.prideren.client.application.DestroyView;

/**
 * 描述： 设置 Activity  的基础设置
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * The full runtime class name, so the filter below only matches intents whose action names
     * this exact subclass.
     */
    public String TAG = getClass().getName();

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Intents sent without a broad_type extra arrive here as -1.
                int broadFromType = intent.getIntExtra("broad_type", -1);
                getLocalBroad(broadFromType, intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DestroyView.getInstance().addActivity(this);
        //子类初始化布局文件
        initContentView(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TAG);
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
        bindViews();
        bindListener();
        initData();
    }

    //初始化布局
    protected abstract void initContentView(Bundle savedInstanceState);

    //初始化各组件
    protected abstract void bindViews();

    //为各组件绑定响应事件
    protected abstract void bindListener();

    //处理业务逻辑
    protected abstract void initData();

    /**
     * Does nothing by default; subclasses override it to react to broadcasts aimed at their TAG.
     */
    public void getLocalBroad(int broadFromType, Intent intent) {

    }

    /**
     * The caller must set the intent's action, such as a target's TAG, for any receiver to match.
     * The manager is only set in onCreate, so calling this earlier throws a NullPointerException.
     */
    public void sendLocalBroad(int broad_type, Intent intent) {
        intent.putExtra("broad_type", broad_type);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(mReceiver);
        }
    }
}
