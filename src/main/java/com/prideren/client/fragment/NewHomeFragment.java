/*
 * Hosts the home screen: two title radio buttons switch between a sport and a track child
 * fragment, and an icon shows and toggles the band's Bluetooth link. Each child fragment is
 * created on first use, added once into fragment_home_content and after that only hidden and
 * shown, with each step in its own transaction. BluStatusReceiver sets bluStatus and the icon from
 * PRIDEREN_BLU_STATUS broadcasts. A tap on the icon disconnects when connected; otherwise it asks
 * to enable Bluetooth or connects to the address stored under my_device.
 */
package com.prideren.client.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.prideren.client.R;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseFragment;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.User;
import com.prideren.client.utils.SPUtil;
import com.prideren.client.utils.ToastUtil;
import com.prideren.client.views.TabViewPager;

public class NewHomeFragment extends BaseFragment {
    private RadioButton mSport,mTrack;
    private TabViewPager mPager;
    private FragmentManager manager;
    private Fragment mSportFragment,mTrackFragment;
    private View childView;
    private User profile;
    private float value = 0.00f;
    private ImageView activity_record_imagv;
    private boolean bluStatus = false;          //蓝牙状态：true为正常连接，false为连接失败
    private IntentFilter filter;
    private BluStatusReceiver bluStatusReceiver;

    /**
     * The view is inflated only once and then reused, but bindViews, bindListener and initData run
     * on every call, so each call registers a new receiver; onDestroyView unregisters it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (childView == null){
            childView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_home,null);
        }
        bindViews();
        bindListener();
        initData();
        return childView;
    }

    private void bindListener() {
        mSport.setOnClickListener(this);
        mTrack.setOnClickListener(this);
        activity_record_imagv.setOnClickListener(this);
    }

    /**
     * Always ends on the sport tab: existing children are hidden, the sport fragment is created
     * and added or just shown, and the title backgrounds are set to match.
     */
    private void initData() {
        filter = new IntentFilter();
        filter.addAction("PRIDEREN_BLU_STATUS");
        bluStatusReceiver = new BluStatusReceiver();
        mActivity.registerReceiver(bluStatusReceiver, filter);

        profile = UserInfoDBUtil.getinstanse(mActivity).getProfile(MyApplication.getContext().getUserID());
        // Child fragments belong to this fragment's own child manager and are placed inside its
        // layout.
        manager = getChildFragmentManager ();
        hideAllFragments();
        if(mSportFragment==null)
        {
            mSportFragment=Fragment.instantiate(mActivity, SportFragment.class.getName());
            // Added only on first creation; later switches reuse the same instance through show.
            addFragment(mSportFragment);
            showFragment(mSportFragment);
        }
        else
        {
            showFragment(mSportFragment);
        }
        mSport.setBackgroundResource(R.drawable.ic_home_title_p);
        mTrack.setBackgroundResource(R.drawable.ic_home_title_n);
    }

    /**
     * Like addFragment and hideFragment, commits its own transaction right after a single
     * operation.
     */
    private void showFragment(Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
    }

    private void addFragment(Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_home_content, fragment);
        fragmentTransaction.commit();
    }

    private void bindViews() {
        mSport = (RadioButton) childView.findViewById(R.id.fragment_home_title_sport);
        mTrack = (RadioButton) childView.findViewById(R.id.fragment_home_title_track);
        activity_record_imagv = (ImageView)childView.findViewById(R.id.activity_record_imagv);
    }

    @Override
    protected void lazyLoad() {
    }

    /**
     * Both tab cases follow one pattern: hide everything, create and add or reuse the chosen
     * fragment, then give the selected title ic_home_title_p and the other ic_home_title_n.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_home_title_sport:
                hideAllFragments();
                if(mSportFragment==null)
                {
                    mSportFragment=Fragment.instantiate(mActivity, SportFragment.class.getName());
                    addFragment(mSportFragment);
                    showFragment(mSportFragment);
                }
                else
                {
                    showFragment(mSportFragment);
                }
                mSport.setBackgroundResource(R.drawable.ic_home_title_p);
                mTrack.setBackgroundResource(R.drawable.ic_home_title_n);
                break;
            case R.id.fragment_home_title_track :
                hideAllFragments();
                if(mTrackFragment==null)
                {
                    mTrackFragment=Fragment.instantiate(mActivity, TrackFragment.class.getName());
                    addFragment(mTrackFragment);
                    showFragment(mTrackFragment);
                }
                else
                {
                    showFragment(mTrackFragment);
                }
                mSport.setBackgroundResource(R.drawable.ic_home_title_n);
                mTrack.setBackgroundResource(R.drawable.ic_home_title_p);
                break;
            case R.id.activity_record_imagv:
                // bluStatus holds the value from the last PRIDEREN_BLU_STATUS broadcast.
                if (bluStatus){     //蓝牙连接成功
                    MainActivity.manager.disconnect();
                }else{
                    BluetoothManager manager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter adapter = manager.getAdapter();

                    if(!adapter.isEnabled())
                    {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 1 is matched in onActivityResult, which connects once the
                        // user has enabled Bluetooth.
                        startActivityForResult(enableBtIntent, 1);
                    }else{
                        // The bound band's address is read from the my_device preference; the
                        // empty default means no band is bound.
                        String device_address=(String) SPUtil.getParam(mActivity, "my_device", "");
                        ToastUtil.toast("正在连接手环设备");
                        if (!TextUtils.isEmpty(device_address)) {
                            MainActivity.manager.connectToDeviceAddress(device_address);
                        } else {
                            ToastUtil.toast("请前往个人中心绑定您的手环设备！");
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void hideAllFragments()
    {
        if(mSportFragment!=null)
            hideFragment(mSportFragment);
        if(mTrackFragment!=null)
            hideFragment(mTrackFragment);
    }

    private void hideFragment(Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.hide(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Fills a field from an attached child only while that field is still null, so an existing
     * SportFragment or TrackFragment is reused rather than a second one being instantiated.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if(mSportFragment==null&&childFragment instanceof SportFragment)
            mSportFragment=childFragment;
        else if(mTrackFragment==null&&childFragment instanceof TrackFragment)
            mTrackFragment=childFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reconnects only for request code 1 with RESULT_OK; with no saved address it still shows
        // the connecting toast but makes no connect call.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            String device_address=(String) SPUtil.getParam(mActivity, "my_device", "");
            ToastUtil.toast("正在连接手环设备");
            if (!TextUtils.isEmpty(device_address)) {
                MainActivity.manager.connectToDeviceAddress(device_address);
            }

        }
    }

    /**
     * A null intent keeps the previous bluStatus, and the icon is still refreshed from it. A
     * missing connectStatus extra counts as disconnected.
     */
    class BluStatusReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null){
                bluStatus = intent.getBooleanExtra("connectStatus", false);
            }
            if (bluStatus){     //连接成功
                activity_record_imagv.setImageResource(R.drawable.ico_blu_connect);
            }else{              //连接失败
                activity_record_imagv.setImageResource(R.drawable.ico_blu_disconnect);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver from the latest initData call.
        mActivity.unregisterReceiver(bluStatusReceiver);
    }

}
