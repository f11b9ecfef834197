/*
 * Gives each fragment the same local broadcast channel as the activity base, keyed by the
 * fragment's class name, plus a visibility hook for lazy loading. onCreate captures the host
 * activity and registers a receiver for actions equal to TAG, and each broadcast is unpacked into
 * its broad_type and passed to getLocalBroad. When the user-visible hint changes, isVisible is
 * updated and either onVisible, which calls lazyLoad, or onInvisible runs.
 */
package com.prideren.client.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * The host activity as returned by getActivity when onCreate ran.
     */
    public Context mActivity;
    public String TAG = getClass().getName();
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing broad_type extra is read as -1.
                int broadFromType = intent.getIntExtra("broad_type", -1);
                getLocalBroad(broadFromType, intent);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TAG);
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Mirrors the most recent user-visible hint.
     */
    protected boolean isVisible;

    /**
     * 在这里实现Fragment数据的缓加载.
     *
     * @param isVisibleToUser 是否可见状态
     */
    @SuppressLint("NewApi")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint is read back after super stored it, so it equals isVisibleToUser. lazyLoad runs
        // on every switch to visible, so a subclass that wants a single load must track that
        // itself.
        if (getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    protected void onVisible() {
        lazyLoad();
    }

    protected abstract void lazyLoad();

    protected void onInvisible() {
    }

    /**
     * Ignores broadcasts unless a subclass overrides it.
     */
    public void getLocalBroad(int broadFromType, Intent intent) {

    }

    /**
     * The intent needs an action matching the target's TAG. The manager exists only after
     * onCreate, so calling this earlier throws a NullPointerException.
     */
    public void sendLocalBroad(int broad_type, Intent intent) {
        intent.putExtra("broad_type", broad_type);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(mReceiver);
        }
    }
}
