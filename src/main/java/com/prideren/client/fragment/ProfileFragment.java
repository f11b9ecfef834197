package com.prideren.client.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.prideren.client.R;
import com.prideren.client.activity.DeviceScanActivity;
import com.prideren.client.activity.MessageListActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.activity.PersonalInfoActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseFragment;
import com.prideren.client.cases.SubmitCaseActivity;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.MessageNum;
import com.prideren.client.entity.User;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.RequestMessageNum;
import com.prideren.client.network.ServerAsync;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ProfileFragment extends BaseFragment {

    private LinearLayout lognLayout, my_activity, gift_lay, bund_ble, my_message/*我的消息*/, my_campaign/*我的运动*/, wx_sport, about_us/*关于我们*/, home_feedback/*意见反馈*/, submit_case;
    private TextView mNickName, mPhoneNum, bund_ble_text;
    private BadgeView mBadgeView;
    private View profile;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ImageView photo;
    private String message;
    private MessageNum num;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
        imageLoader.init(config);
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.headimage)
                .showImageOnFail(R.drawable.headimage)
                .showImageOnLoading(R.drawable.headimage)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestMessageNum();
    }

    private void requestMessageNum() {
        ServerAsync async = new ServerAsync(mActivity, null) {
            RequestMessageNum request = new RequestMessageNum();

            @Override
            protected Integer doInBackground(String... strings) {
                Integer result;
                try {
                    CuncResponse resp = request.request(MyApplication.getContext().getUserID());
                    num = request.getMsgNum(resp.RespBody);
                    message = resp.errorMsg;
                    result = resp.RespCode;
                } catch (Exception e) {
                    result = -1;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                if (integer == 1) {


                    if (num != null) {
                        mBadgeView.setText(num.msgcount);

                    }
                } else {
                    mBadgeView.setText("0");
                }
            }
        };
        async.execute("");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (profile == null) {
            profile = inflater.inflate(R.layout.fragment_profile, null, false);
        }
        bindViews(profile);
        bindListener();
        initData();
        return profile;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initData();
        }

    }

    private void initData() {
        User user = UserInfoDBUtil.getinstanse(mActivity).getProfile(MyApplication.getContext().getUserID());
        mNickName.setText(user.nickname);
        mPhoneNum.setText(user.loginid);
        imageLoader.displayImage(user.photo, photo, options);
        if (mBadgeView == null) {
            mBadgeView = new BadgeView(mActivity);
            mBadgeView.setTargetView(my_message);
            mBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            mBadgeView.setBadgeMargin(0, 0, 30, 0);
        }
    }

    private void bindListener() {
        lognLayout.setOnClickListener(this);
        my_activity.setOnClickListener(this);
        gift_lay.setOnClickListener(this);
        bund_ble.setOnClickListener(this);
        my_message.setOnClickListener(this);

        my_campaign.setOnClickListener(this);
        wx_sport.setOnClickListener(this);
        about_us.setOnClickListener(this);
        home_feedback.setOnClickListener(this);
        submit_case.setOnClickListener(this);

    }

    private void bindViews(View profile) {
        lognLayout = (LinearLayout) profile.findViewById(R.id.login_layout);
        my_activity = (LinearLayout) profile.findViewById(R.id.my_activity);
        gift_lay = (LinearLayout) profile.findViewById(R.id.gift_lay);
        bund_ble = (LinearLayout) profile.findViewById(R.id.bund_ble);
        my_message = (LinearLayout) profile.findViewById(R.id.my_message);
        my_campaign = (LinearLayout) profile.findViewById(R.id.my_campaign);
        wx_sport = (LinearLayout) profile.findViewById(R.id.home_health_wxsport);
        about_us = (LinearLayout) profile.findViewById(R.id.about_us);
        home_feedback = (LinearLayout) profile.findViewById(R.id.home_feedback);
        submit_case = (LinearLayout) profile.findViewById(R.id.submit_case);
        mNickName = (TextView) profile.findViewById(R.id.nick_name_txt);
        mPhoneNum = (TextView) profile.findViewById(R.id.phone_num_txt);
        bund_ble_text = (TextView) profile.findViewById(R.id.bund_ble_text);
        photo = (ImageView) profile.findViewById(R.id.is_login_image);
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onClick(View v) {
        String url = "";
        String title = "";
        switch (v.getId()) {
            case R.id.login_layout:
                Intent intent1 = new Intent(getActivity(), PersonalInfoActivity.class);
                startActivity(intent1);
                break;
            case R.id.my_campaign:
                url = "http://api.interface.html.fitclub.example/Run/RunList.aspx";
                title = "我的运动";
                Intent intent3 = new Intent(getActivity(), MyWebActivity.class);
                intent3.putExtra("url", url);
                intent3.putExtra("title", title);
                startActivity(intent3);
                break;
            case R.id.gift_lay:
                url = "http://api.interface.html.fitclub.example/Shop/ShopList.aspx";
                title = "兑换礼品";
                Intent intent5 = new Intent(getActivity(), MyWebActivity.class);
                intent5.putExtra("url", url);
                intent5.putExtra("title", title);
                startActivity(intent5);
                break;
            case R.id.bund_ble:
                startActivity(new Intent(getActivity(), DeviceScanActivity.class));
                break;
            case R.id.my_message:
                Intent intent4 = new Intent(getActivity(), MessageListActivity.class);
                startActivity(intent4);
                break;
            case R.id.submit_case:
                startActivity(new Intent(getActivity(), SubmitCaseActivity.class));
                break;
            case R.id.my_activity:
                url = "http://api.interface.html.fitclub.example/Activity/MyActivityList.aspx";
                title = "我的活动";
                Intent intent6 = new Intent(getActivity(), MyWebActivity.class);
                intent6.putExtra("url", url);
                intent6.putExtra("title", title);
                startActivity(intent6);
                break;
            case R.id.home_health_wxsport:
                url = "http://api.interface.html.fitclub.example/News/NewList.aspx";
                title = "健康资讯";
                Intent intent2 = new Intent(getActivity(), MyWebActivity.class);
                intent2.putExtra("url", url);
                intent2.putExtra("title", title);
                startActivity(intent2);
                break;
            case R.id.about_us:
                url = "http://api.interface.html.fitclub.example/Other/About.aspx";
                title = "关于我们";
                Intent intent7 = new Intent(getActivity(), MyWebActivity.class);
                intent7.putExtra("url", url);
                intent7.putExtra("title", title);
                startActivity(intent7);
                break;
            case R.id.home_feedback:
                url = "http://api.interface.html.fitclub.example/Other/FeedBack.aspx";
                title = "意见反馈";
                Intent intents = new Intent(getActivity(), MyWebActivity.class);
                intents.putExtra("url", url);
                intents.putExtra("title", title);
                startActivity(intents);
                break;
        }
    }
}
