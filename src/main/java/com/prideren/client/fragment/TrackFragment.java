/*
 * Runs a workout tracker on an AMap map, driven by location broadcasts with action "TRACK_BROAD"
 * that reach analyzeDate through an inner receiver. Each fix moves a single marker. While the
 * static isSport flag is set, each accurate fix also draws a segment, adds to the running
 * distance, updates speed and calories, and appends the point to a route string saved under the
 * "lines" preference. The start button toggles a session: starting sends the location-service
 * broadcast, takes a wake lock, starts the chronometer and begins a 5-second "SPORT_INFO"
 * broadcast. Stopping either discards an empty session or uploads it, and clears the session state
 * only when the server answers 1. A one-second Timer feeds a Handler that refreshes the clock
 * text, which also supplies the start and end timestamps.
 */
package com.prideren.client.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.prideren.client.R;
import com.prideren.client.activity.TrackHistoryActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseFragment;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.User;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.network.UploadTrackLines;
import com.prideren.client.utils.SPUtil;
import com.prideren.client.utils.SensorEventHelper;
import com.prideren.client.utils.ToastUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Work runs in this order: onCreateView binds the views and map, then initData registers the
 * receiver and the clock. onDestroyView unregisters what onCreateView registered.
 */
public class TrackFragment extends BaseFragment {

    private View trackView;
    private MapView mMapView;
    private TextView mNowTime;
    private Chronometer mTime;
    private TextView mDistance;
    private Button mStart;
    private Button mHistory;
    private TextView mKcal;
    private TextView mSpeed;
    private TextView mGPSStatus;


    private SensorEventHelper mSensorHelper;
    private AMap aMap = null;

    private Marker mLocMarker;

    /**
     * Set on the first fix and never cleared, so the camera zooms only once for the life of the
     * fragment.
     */
    private boolean mFirstFix;
    /**
     * Last accepted point of the session; each new segment starts here, and the marker is re-added
     * here after a successful upload.
     */
    private LatLng oldLatLng;
    private LatLng newLatLng;
    /**
     * True only until the first accurate fix of a session has been stored as the starting point.
     */
    private boolean isFirstLatLng;

    private IntentFilter intentFilter;
    private GetLocationBroadCast mBroad;

    private SimpleDateFormat format = null;//格式化当前时间
    private final int NOW_TIME_TIMER = 1001;//定时器
    private Timer mNowTimeTimer = null;//当前时间定时器
    private Timer mSportDataTimer = null;//运动时间,速度,距离数据定时器
    public static boolean isSport = false;//运动标识
    /**
     * The handler is created with the fragment on the main thread, so the clock text set here is
     * updated on that thread, not on the Timer thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            mNowTime.setText(format.format(new Date()));//当前时间
        }

    };
    /**
     * Length in meters of the latest segment only.
     */
    private double distance = 0.0;
    /**
     * Running session distance in meters; it is shown in kilometers and compared with 0 when a
     * session stops.
     */
    private double distances = 0.0;
    private User profile = null;//用户个人信息
    private String startTime = "";//开始时间
    private String endTime = "";//结束时间
    private String message = "";

    /**
     * Route as "lat:lng|" pairs, appended per accepted fix and mirrored into the "lines"
     * preference.
     */
    private String lines = "";//线路


    @Override
    protected void lazyLoad() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, but views, listeners and the receiver
        // are bound again on each call.
        if (trackView == null) {
            trackView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_track, null);
        }
        bindViews(trackView);
        bindListener();

        // The MapView needs its onCreate before getMap is used below; onResume, onDestroy and
        // onSaveInstanceState are forwarded the same way further down.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        mSensorHelper = new SensorEventHelper(mActivity);
        if (mSensorHelper != null) {
            // Paired with unRegisterSensorListener in onDestroyView.
            mSensorHelper.registerSensorListener();
        }

        UiSettings mUiSettings = aMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(false);//禁用缩放
        mUiSettings.setTiltGesturesEnabled(false);
        mUiSettings.setScaleControlsEnabled(true);

        initData();
        return trackView;
    }

    private void bindListener() {
        mStart.setOnClickListener(this);
        mHistory.setOnClickListener(this);
    }

    private void initData() {
        //初始化获取运动时长,距离所用中的用户数据
        profile = UserInfoDBUtil.getinstanse(mActivity).getProfile(MyApplication.getContext().getUserID());
        //注册广播
        mBroad = new GetLocationBroadCast();
        intentFilter = new IntentFilter("TRACK_BROAD");
        // Registered on each onCreateView and unregistered in onDestroyView, so the two calls stay
        // balanced.
        mActivity.registerReceiver(mBroad, intentFilter);
        //定时器，现在时间秒表
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (mNowTimeTimer == null) {
            mNowTimeTimer = new Timer();
            // Fires at once and then every 1000 ms. The task only posts a message, so the TextView
            // is touched on the handler's thread. The guard keeps a recreated view from starting a
            // second timer.
            mNowTimeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(NOW_TIME_TIMER);
                }
            }, 0, 1000L);
        }
    }

    private void bindViews(View v) {
        mMapView = (MapView) v.findViewById(R.id.fragment_track_map);
        mNowTime = (TextView) v.findViewById(R.id.fragment_track_nowTime);
        mTime = (Chronometer) v.findViewById(R.id.fragment_track_time);
        mDistance = (TextView) v.findViewById(R.id.fragment_track_distance);
        mStart = (Button) v.findViewById(R.id.fragment_track_start);
        mHistory = (Button) v.findViewById(R.id.fragment_track_history);
        mKcal = (TextView) v.findViewById(R.id.fragment_track_kcal);
        mSpeed = (TextView) v.findViewById(R.id.fragment_track_speed);
        mGPSStatus = (TextView) v.findViewById(R.id.fragment_track_gps_status);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_track_start:
                if (!isSport) {
                    //发送广播开启定位服务
                    Intent intent = new Intent();
                    intent.setAction("IS_START_LOCATION_SERVICE");
                    // TYPE 4 is sent both here and in onResume; onDestroy sends TYPE 5 on the same
                    // action.
                    intent.putExtra("TYPE", 4);
                    mActivity.sendBroadcast(intent);
                    acquireWakeLock();//保持CPU唤醒
                    //记录开始时间,格式:yyyy-MM-dd HH:mm:ss
                    startTime = mNowTime.getText().toString();
                    // Rebasing to now makes the elapsed time just below about 0 ms. The computed
                    // value is therefore 0, the format becomes "00:%s", and the display reads like
                    // "00:05:30", the layout getChronometerSeconds parses.
                    mTime.setBase(SystemClock.elapsedRealtime());//计时器清零
                    int hour = (int) ((SystemClock.elapsedRealtime() - mTime.getBase()) / 1000 / 60);
                    mTime.setFormat("0" + String.valueOf(hour) + ":%s");
                    mTime.start();//开始计时
                    mStart.setText("结束运动");
                    mStart.setBackgroundResource(R.drawable.btn_bg_red);
                    isSport = true;
                    isFirstLatLng = true;//本次运动的第一个点

                    //定时器每5秒调用一次所用时长，速度，距离
                    mSportDataTimer = new Timer();
                    // First run after 1 s, then every 5 s. It sends the current chronometer,
                    // distance and speed texts as extras until the stop branch cancels it.
                    mSportDataTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("SPORT_INFO");
                            intent.putExtra("USE_TIME", mTime.getText().toString());
                            intent.putExtra("DISTANCE", mDistance.getText().toString());
                            intent.putExtra("SPEED", mSpeed.getText().toString());
                            mActivity.sendBroadcast(intent);
                        }
                    }, 1000L, 5000L);

                } else {
                    //释放唤醒锁，取消定时器
                    releaseWakeLock();
                    // The timer is created only in the start branch, which sets isSport, so this
                    // branch always has one to cancel.
                    mSportDataTimer.cancel();
                    mSportDataTimer.purge();
                    //保存结束时间
                    endTime = mNowTime.getText().toString();
                    mTime.stop();//关闭计时器
                    isSport = false;
                    mStart.setBackgroundResource(R.drawable.btn_bg_weight);
                    mStart.setText("开始运动");
                    //上传运动信息到服务器
                    int uid = MyApplication.getContext().getUserID();
                    String speed = mSpeed.getText().toString();
                    // Elapsed whole seconds parsed from the chronometer text; this is 0 when the
                    // text is shorter than 8 characters.
                    int time = Integer.parseInt(getChronometerSeconds(mTime));
                    String lbs = (String) SPUtil.getParam(mActivity, "lines", "");
                    // Grouped as (no distance and "0.0" speed) or ("NaN" speed and under 15 s).
                    // Either case resets the display and saved route without uploading. The map
                    // and marker are left as they are.
                    if (distances == 0 && speed.equals("0.0") || (speed.equals("NaN") && time<15)) {
                        ToastUtil.toast("没有检测到位置发生变化");
                        SPUtil.setParam(mActivity,"lines","");
                        mTime.setBase(SystemClock.elapsedRealtime());
                        distances = 0.0;
                        mDistance.setText("0.0");
                        mKcal.setText("0");
                        mSpeed.setText("0.0");
                        lines = "";
                        return;
                    }
                    // Distance is sent in kilometers rounded to two places; for example, 1534 m
                    // becomes 1.53. The route comes from the saved preference, not from the lines
                    // field.
                    uploadTrackLines(uid, startTime, endTime, "" + changeDouble((distances / 1000)),
                            mTime.getText().toString(), speed, mKcal.getText().toString(), lbs, "0");
                }
                break;
            case R.id.fragment_track_history:
                //点击历史，跳转运动历史界面
                Intent intent = new Intent(mActivity, TrackHistoryActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 上传运动数据到服务器
     */
    private void uploadTrackLines(final int userID, final String startTime, final String endTime, final String distance, final String useTime,
                                  final String averagespeed, final String calorie, final String lbs, final String flag) {
        // Calls the network in doInBackground and reacts on the UI thread in onPostExecute. The
        // shared message field carries the server's text, or "上传失败", between the two.
        ServerAsync async = new ServerAsync(mActivity, "正在上传运动信息...") {
            UploadTrackLines trackLines = new UploadTrackLines();

            @Override
            protected Integer doInBackground(String... strings) {
                Integer respCode = null;
                try {
                    CuncResponse response = trackLines.request(userID, startTime, endTime, distance, useTime, averagespeed, calorie, lbs, flag);
                    message = response.errorMsg;
                    respCode = response.RespCode;
                } catch (Exception e) {
                    // Any exception is reported as -1, which onPostExecute treats like every other
                    // non-1 code.
                    respCode = -1;
                    message = "上传失败";
                }
                return respCode;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                ToastUtil.toast(message);
                // On any code other than 1, the distance, chronometer base and saved route stay,
                // so the figures remain on screen and the route stays saved.
                if (integer != 1) {//上传失败，保留本次运动数据
                    return;
                }
                mTime.setBase(SystemClock.elapsedRealtime());
                SPUtil.setParam(mActivity,"lines","");
                distances = 0.0;
                mDistance.setText("0.0");
                mKcal.setText("0");
                mSpeed.setText("0.0");
                lines = "";
                // clear() removes the marker along with the polylines. Nulling mLocMarker lets
                // addMarker create a fresh one at the last point.
                aMap.clear();
                mLocMarker = null;
                addMarker(oldLatLng);

            }
        };
        async.execute("");
    }

    private void showLocation(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);
        // The first fix adds the marker and zooms to level 16; later fixes only move the existing
        // marker.
        if (mFirstFix == false) {
            mFirstFix = true;
            addMarker(latLng);

            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        } else {
            mLocMarker.setPosition(latLng);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 利用LatLng对象画一条线
     */
    private void setUpMap(LatLng oldData,LatLng newData) {
        // Each accepted fix adds its own two-point, 20-pixel blue geodesic polyline instead of
        // extending one line.
        aMap.addPolyline(new PolylineOptions()
                .add(oldData, newData)
                .width(20).geodesic(true).color(Color.BLUE));
    }

    /**
     * Rounds through the "0.00" pattern and parses the text back. For example, 1.23456 becomes
     * "1.23" and then 1.23.
     */
    public double changeDouble(Double value) {
        NumberFormat nf = new DecimalFormat("0.00");
        value = Double.parseDouble(nf.format(value));
        return value;
    }


    @Override
    public void onResume() {
        mMapView.onResume();
        Intent intent = new Intent();
        intent.setAction("IS_START_LOCATION_SERVICE");
        intent.putExtra("TYPE", 4);
        mActivity.sendBroadcast(intent);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.unregisterReceiver(mBroad);
        mSensorHelper.unRegisterSensorListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        if (mSportDataTimer != null) {
            mSportDataTimer.cancel();
        }
        if (mNowTimeTimer != null) {
            mNowTimeTimer.cancel();
        }

        releaseWakeLock();//释放唤醒锁
        // The service is stopped only when no session is running, so a session in progress keeps
        // receiving locations after this fragment is destroyed.
        if (!isSport) {//停止后台服务
            Intent intent = new Intent();
            intent.setAction("IS_START_LOCATION_SERVICE");
            intent.putExtra("TYPE", 5);
            mActivity.sendBroadcast(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 获取秒表上的时间(秒)
     */
    private String getChronometerSeconds(Chronometer cmt) {

        String[] split;
        int Hours = 0;
        int Mins = 0;
        int SS = 0;
        int mcount = 0;
        String chronometerText = cmt.getText().toString();
        // Shorter texts return 0. For "00:05:30", the split gives ["00","05","30"], which is 0 +
        // 300 + 30 = 330. For "00:1:05:30", indexing from the end takes "1" as hours, giving 3600
        // + 300 + 30 = 3930.
        if (chronometerText.length() >= 8) {//一小时以上为"00:H:MM:SS"
            split = chronometerText.split(":");
            Hours = Integer.parseInt(split[split.length - 3]) * 3600;
            Mins = Integer.parseInt(split[split.length - 2]) * 60;
            SS = Integer.parseInt(split[split.length - 1]);
            // Adding zero parts changes nothing, so every branch gives the same total Hours + Mins
            // + SS.
            if (Hours > 0) {
                mcount = Hours + Mins + SS;
            } else if (Mins > 0) {
                mcount = Mins + SS;
            } else if (SS > 0) {
                mcount = SS;
            }
            return String.valueOf(mcount);
        } else {
            return String.valueOf(mcount);
        }
    }

    private void addMarker(LatLng latlng) {
        // Keeps exactly one location marker; callers set mLocMarker to null first when a new one
        // is wanted.
        if (mLocMarker != null) {
            return;
        }
        Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_gcoding);
        BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
        MarkerOptions options = new MarkerOptions();
        options.icon(des);
        // Centers the icon on the point instead of using the default bottom-center anchor.
        options.anchor(0.5f, 0.5f);
        options.position(latlng);
        mLocMarker = aMap.addMarker(options);
        mLocMarker.setTitle("");
    }

    /**
     * 解析位置信息广播
     */
    private void analyzeDate(Intent intent) {
        if (intent != null) {
            // The marker moves for every fix, including weak ones; only the track logic below
            // requires accuracy of at most 50.
            showLocation(Double.parseDouble(intent.getStringExtra("latitude")),
                    Double.parseDouble(intent.getStringExtra("longitude")));
            float accuracy = Float.parseFloat(intent.getStringExtra("accuracy"));
            // A weak fix only shows the warning. It draws nothing, adds no distance and skips the
            // error-code check below.
            if (accuracy > 50) {
                mGPSStatus.setText("GPS信号弱，当前精度为：" + accuracy);
                mGPSStatus.setVisibility(View.VISIBLE);
            } else {
                mGPSStatus.setVisibility(View.GONE);
                if (isSport) {
                    newLatLng = new LatLng(Double.parseDouble(intent.getStringExtra("latitude")),
                            Double.parseDouble(intent.getStringExtra("longitude")));
                    // The first accurate fix of a session becomes oldLatLng and is written to the
                    // route once.
                    if (isFirstLatLng) {
                        oldLatLng = newLatLng;
                        isFirstLatLng = !isFirstLatLng;
                        lines += oldLatLng.latitude + ":" + oldLatLng.longitude + "|";
                    }
                    // This compares object references. For the first fix both names hold the same
                    // object, so no segment is drawn. Every later fix is a new object and always
                    // passes, even at identical coordinates.
                    if (oldLatLng != newLatLng) {
                        distance = AMapUtils.calculateLineDistance(newLatLng, oldLatLng);
                        setUpMap(oldLatLng,newLatLng);
                        oldLatLng = newLatLng;
                        distances += distance;
                        mDistance.setText(changeDouble(distances / 1000) + "");
                        if (distances > 0) {
                            // Meters divided by chronometer seconds gives meters per second. For
                            // example, 1200 m over 600 s gives 2.0.
                            double v = distances / (Double.parseDouble(getChronometerSeconds(mTime)));
                            mSpeed.setText(changeDouble(v) + "");
                        }
                        // Calories are distance in km × weight × 1.036, with weight 50 used when
                        // the profile has 0. For example, 2000 m at 60 gives 2 × 60 × 1.036 =
                        // 124.32.
                        double weight = profile.weight;
                        if (weight == 0) {
                            weight = 50;
                        }
                        //消耗热量
                        mKcal.setText(changeDouble(((distances * weight) / 1000) * 1.036) + "");
                        lines += oldLatLng.latitude + ":" + oldLatLng.longitude + "|";
                        // Saving after every point keeps the route available to the stop branch,
                        // which reads it back from preferences.
                        SPUtil.setParam(mActivity, "lines", lines);
                    }
                }
                // On error code "12", coarse-location permission is requested with request code 1
                // if it is not granted; onRequestPermissionsResult only forwards to super.
                if ("12".equals(intent.getStringExtra("errorCode"))) {
                    int checkPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (checkPermission != PackageManager.PERMISSION_GRANTED) {   //检测是否有定位权限
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);  //没有权限则申请权限
                    }
                }
            }
        }
    }

    /**
     * Bridges the "TRACK_BROAD" broadcast to analyzeDate. The extras latitude, longitude and
     * accuracy are parsed as numeric strings.
     */
    class GetLocationBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            analyzeDate(intent);
        }
    }

    private PowerManager.WakeLock wakeLock = null;

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off during a session. The
            // null check keeps a second start from acquiring it twice.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass()
                    .getCanonicalName());
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        // Nulling the field after release lets the next session create and acquire a new lock; it
        // is also called from onDestroy.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}
