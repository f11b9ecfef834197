package com.prideren.client.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.b018test.Tools;
import com.prideren.client.R;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseFragment;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.User;
import com.prideren.client.utils.ToastUtil;

import java.text.DecimalFormat;

public class SportFragment extends BaseFragment {

    private TextView mNum, mTime, mKm, mKeep, mCal,mGoalstep;
    private int steps = 0, time = 0;
    private float cal = 0, km = 0,goalPercent=0;
    private IntentFilter intentFilter;
    private SportDataBroad broad;
    private User profile;
    private DecimalFormat df;

    private View sportView;
    private LinearLayout mDetail;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (sportView == null)
            sportView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_sport, null);
        initViews(sportView);
        initData();
        bindListener();
        if (savedInstanceState != null) {
            ToastUtil.toast("aa" + savedInstanceState.getDouble("aa"));
        }

        return sportView;
    }

    private void bindListener() {
        mDetail.setOnClickListener(this);
    }

    private void initViews(View v) {
        mNum = (TextView) v.findViewById(R.id.fragment_sport_num);
        mTime = (TextView) v.findViewById(R.id.fragment_sport_time);
        mKm = (TextView) v.findViewById(R.id.fragment_sport_km);
        mKeep = (TextView) v.findViewById(R.id.fragment_sport_keep);
        mCal = (TextView) v.findViewById(R.id.fragment_sport_cal);
        mGoalstep = (TextView) v.findViewById(R.id.goal_step);
        mDetail= (LinearLayout) v.findViewById(R.id.goto_step_detail);
    }

    private void initData() {
        df = new DecimalFormat("#.##");
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.prideren.client.sport_data");
        intentFilter.addAction("GET_SPORT_DATA_SUCCESS");
        broad = new SportDataBroad();
        mActivity.registerReceiver(broad, intentFilter);
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goto_step_detail:
                uploadSportData();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.unregisterReceiver(broad);
    }

    public void uploadSportData() {
        if (MainActivity.isConnect) {
            Intent sportDataStart = new Intent();
            sportDataStart.setAction("START_GET_SPORT_DATA");
            sportDataStart.putExtra("TYPE", 2);
            mActivity.sendBroadcast(sportDataStart);
        } else {
            enter2Web();
        }

    }

    private void enter2Web() {
        String url = "http://api.interface.html.fitclub.example/Run/RunList.aspx";
        Intent intent = new Intent(getActivity(), MyWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", "运动记录");
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        profile = UserInfoDBUtil.getinstanse(mActivity).getProfile(MyApplication.getContext().getUserID());
        mGoalstep.setText(""+profile.goalstep);
        goalPercent=(float) (steps*100/Double.parseDouble(mGoalstep.getText().toString()));

        if(goalPercent>=100){
            mKeep.setText("100%");
        }else {
            mKeep.setText(df.format(goalPercent) + "%");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    class SportDataBroad extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent != null) {
                int type = intent.getIntExtra("TYPE", -1);
                switch (type) {
                    case 0:
                        steps = intent.getIntExtra("steps", 0);
                        cal = intent.getFloatExtra("cal", 0);
                        km = intent.getFloatExtra("km", 0);
                        time = intent.getIntExtra("activityTime", 0);
                        mNum.setText(steps + "");
                        mTime.setText(Tools.sec2Time(time * 60));
                        mKm.setText(km + "");
                        mCal.setText(cal + "");
                        goalPercent=(float) (steps*100/Double.parseDouble(mGoalstep.getText().toString()));

                        if(goalPercent>=100){
                            mKeep.setText("100%");
                        }else {

                            mKeep.setText(df.format(goalPercent) + "%");
                        }

                        break;
                    case 1:
                        enter2Web();

                        break;
                }
            }
        }
    }
}
