/*
 * Hosts four tab fragments and owns the band link. onCreate first redirects to the guide or the
 * login screen when needed; otherwise it creates the static ActivityTrackerManager, reconnects to
 * the saved device address and registers receivers. Broadcasts carrying a TYPE extra start a sleep
 * or step sync, or start or stop GPS location. A sync asks the band for one day at a time, from
 * the oldest day to today, and moves on when a reply arrives or after SYNC_WAIT. It ends with a
 * sleep-done broadcast, or with an upload of the collected step days. Requests to start or stop
 * live heart rate arrive as local broadcasts, and readings are forwarded to the health page.
 */
package com.prideren.client.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RadioGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.example.b018test.ActivityTrackerManager;
import com.example.b018test.minterface.ActivityTrackerManagerCallback;
import com.example.b018test.minterface.BasicInfoListener;
import com.example.b018test.minterface.HeartRateInfoListener;
import com.example.b018test.minterface.HistoryDataListener;
import com.example.b018test.minterface.SendData;
import com.prideren.client.R;
import com.prideren.client.application.DestroyView;
import com.prideren.client.application.MyApplication;
import com.prideren.client.db.KBWDatabase;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.Rundata;
import com.prideren.client.entity.StepData;
import com.prideren.client.entity.UpLoadRun;
import com.prideren.client.entity.User;
import com.prideren.client.fragment.CommunityFragment;
import com.prideren.client.fragment.HealthManagerFragment;
import com.prideren.client.fragment.NewHomeFragment;
import com.prideren.client.fragment.ProfileFragment;
import com.prideren.client.manager.SleepDateManager;
import com.prideren.client.network.UpLoadRunList;
import com.prideren.client.utils.SPUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 启动页与主界面：首页、健康、社区、我的四个标签；连接手环，同步运动与睡眠数据，提供定位
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {
    /** 等待手环回复一天数据的时间 */
    private static final int SYNC_WAIT = 1500;
    /**
     * Static, so other screens can reach the band connection; it is created in onCreate and
     * destroyed in onDestroy.
     */
    public static ActivityTrackerManager manager;
    /**
     * Mirrors the last connectedCallback value and is reset when this activity is destroyed.
     */
    public static boolean isConnect;
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_health, R.id.tab_community, R.id.tab_profile};
    /**
     * Created lazily per tab index, in the same order as TAB_IDS.
     */
    private final Fragment[] fragments = new Fragment[TAB_IDS.length];
    private Fragment current;
    private RadioGroup tabs;
    private final Handler handler = new Handler();
    private AMapLocationClient locationClient;
    /** 正在同步的数据：1 睡眠，2 运动 */
    private int syncType;
    /**
     * Days back from today still to request; -1 means no sync is running, and the history
     * listeners then ignore replies.
     */
    private int syncDay = -1;
    /**
     * Collects the step days of the current sync for the upload in finishSync.
     */
    private UpLoadRun upLoadRun;
    /**
     * Posted as a timeout after each request, so the sync advances even if the band never replies.
     */
    private final Runnable syncNext = new Runnable() {
        @Override
        public void run() {
            nextSyncDay();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A first launch goes to the guide instead. With an early return, tabs stays null, which
        // onDestroy relies on.
        if ((boolean) SPUtil.getParam(this, "isFirst", true)) {
            startActivity(new Intent(this, GuideActivity.class));
            finish();
            return;
        }
        int userId = MyApplication.getContext().getUserID();
        // If there is no stored user ID or no matching profile, the login screen is shown.
        if (userId == 0 || UserInfoDBUtil.getinstanse(this).getProfile(userId) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        DestroyView.getInstance().addActivity(this);
        setContentView(R.layout.activity_main);
        tabs = (RadioGroup) findViewById(R.id.main_tabs);
        tabs.setOnCheckedChangeListener(this);
        // The starting tab is chosen from the launch intent.
        selectTab(getIntent());

        manager = new ActivityTrackerManager(this, trackerCallback);
        manager.setHistoryDataListener(historyDataListener);
        manager.setHeartRateInfoListener(heartRateInfoListener);
        manager.setBasicInfoListener(basicInfoListener);
        String device = (String) SPUtil.getParam(this, "my_device", "");
        // An empty saved address means no device is paired, so no connection is attempted.
        if (!device.isEmpty()) {
            manager.connectToDeviceAddress(device);
        }
        IntentFilter filter = new IntentFilter("START_GET_SPORT_DATA");
        filter.addAction("START_GET_SLEEP_DATA");
        filter.addAction("IS_START_LOCATION_SERVICE");
        // All three actions go to the same receiver, which dispatches on the TYPE extra rather
        // than on the action.
        registerReceiver(receiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(heartReceiver,
                new IntentFilter(MainActivity.class.getName()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null tabs means onCreate returned early, so nothing was registered; unregisterReceiver
        // on a receiver that was never registered would throw.
        if (tabs == null) {
            return;
        }
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(heartReceiver);
        // Drops a pending syncNext so a sync does not continue after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        stopLocation();
        manager.destory();
        isConnect = false;
    }

    private final ActivityTrackerManagerCallback trackerCallback = new ActivityTrackerManagerCallback() {
        @Override
        public void connectedCallback(boolean connected) {
            isConnect = connected;
            // The connection state is broadcast globally so other screens can update.
            sendBroadcast(new Intent("PRIDEREN_BLU_STATUS").putExtra("connectStatus", connected));
            if (connected) {
                // Closes the scan screen's dialog once a connection succeeds.
                if (DeviceScanActivity.mInstance != null) {
                    DeviceScanActivity.mInstance.removeCallback();
                    DeviceScanActivity.mInstance.dismissDialog();
                }
                // 实时计步模式下手环才会上报步数
                manager.startRealTimeMeterMode();
            }
        }

        @Override
        public void realTimeMeterModeCallback(int steps, float cal, float km, int activityTime) {
            Intent intent = new Intent("com.prideren.client.sport_data");
            intent.putExtra("TYPE", 0);
            intent.putExtra("steps", steps);
            intent.putExtra("cal", cal);
            intent.putExtra("km", km);
            intent.putExtra("activityTime", activityTime);
            sendBroadcast(intent);
        }

        @Override
        public void getTimeCallback(Calendar calendar) {
        }

        @Override
        public void getTargetStepsCallback(int mode, int targetStep) {
        }

        @Override
        public void getCurrentActivityInformationCallback(int steps, int cal, int distance, int activityTime) {
        }

        @Override
        public void setTargetStepsCallback() {
        }
    };

    private final HistoryDataListener historyDataListener = new HistoryDataListener() {
        @Override
        public void getTotalActivityData(Calendar day, int steps, float cal, float km, String time) {
            // Step totals count only during a step sync. Each reply saves that day and immediately
            // requests the next, cancelling the timeout.
            if (syncType != 2 || syncDay < 0) {
                return;
            }
            saveStepData(day, steps, cal, km, time);
            nextSyncDay();
        }

        @Override
        public void getOneDayHistoryData(byte[] data) {
            // Sleep replies count only during a sleep sync.
            if (syncType != 1 || syncDay < 0) {
                return;
            }
            SleepDateManager.getInstance().addSleepData(data);
            // 一天的睡眠数据分多帧发送，停止发送后再读下一天
            handler.removeCallbacks(syncNext);
            handler.postDelayed(syncNext, SYNC_WAIT);
        }

        @Override
        public void deleteOneDayDataCallback() {
        }
    };

    private final HeartRateInfoListener heartRateInfoListener = new HeartRateInfoListener() {
        @Override
        public void getOneDayHeartRate(byte[] value) {
        }

        @Override
        public void realTimeHeatrtRate(int value) {
            Intent intent = new Intent(HealthManagerFragment.class.getName());
            // The health page listens for broadcasts whose action is its class name.
            intent.putExtra("broad_type", HealthManagerFragment.BROAD_HEART_NUM);
            intent.putExtra("HEART_NUM", value);
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
        }

        @Override
        public void stopRealTimeHeatrtRateCallBack() {
        }
    };

    private final BasicInfoListener basicInfoListener = new BasicInfoListener() {
        @Override
        public void getPersonalInformationCallback(boolean isMen, int age, int height, int weight, int stepLength) {
        }

        @Override
        public void setPersonInfoCallback() {
        }

        @Override
        public void getSleepMode(int mode) {
        }

        @Override
        public void setTimeModeCallBack() {
        }

        @Override
        public void setTimeCallBack() {
        }

        @Override
        public void setDistanceMode() {
        }

        @Override
        public void setLanguageCallBack() {
        }
    };

    /** 健康页的实时心率开始(1000)与停止(1001) */
    private final BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is used when the extra is missing, which matches neither type, so the broadcast
            // is ignored.
            int type = intent.getIntExtra("broad_type", -1);
            if (type == HealthManagerFragment.BROAD_HEART_NUM) {
                manager.startRealHeartRate();
            } else if (type == HealthManagerFragment.BROAD_HEART_NUM_STOP) {
                manager.stopRealHeartRate();
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Values other than 1, 2, 4 and 5 are ignored.
            switch (intent.getIntExtra("TYPE", -1)) {
                case 1:
                    ArrayList<String> synced = new ArrayList<String>();
                    // The last synced sleep date, if any, goes to SendData.getSendDate, which
                    // decides how many days to go back.
                    String sleepDate = (String) SPUtil.getParam(MainActivity.this, "sleep_date", "");
                    if (!sleepDate.isEmpty()) {
                        synced.add(sleepDate);
                    }
                    startSync(1, SendData.getSendDate(synced));
                    break;
                case 2:
                    // Step sync passes every day already stored in the step table to
                    // SendData.getSendDate.
                    startSync(2, SendData.getSendDate(savedStepDays()));
                    break;
                case 4:
                    startLocation();
                    break;
                case 5:
                    stopLocation();
                    break;
            }
        }
    };

    /** 从days天前读到今天 */
    private void startSync(int type, int days) {
        // Starting a sync while another is running replaces its state; the old sync's pending
        // timeout is cancelled in nextSyncDay.
        syncType = type;
        // Offset by one because nextSyncDay decrements before requesting. Example: days = 2 gives
        // 3, then requests for days 2, 1 and 0, and finishSync when it reaches -1.
        syncDay = days + 1;
        // A fresh upload list for each sync.
        upLoadRun = new UpLoadRun();
        nextSyncDay();
    }

    private void nextSyncDay() {
        // Cancels the timeout of the day just finished, so a reply and the timeout cannot both
        // advance the sync.
        handler.removeCallbacks(syncNext);
        syncDay--;
        if (syncDay < 0) {
            finishSync();
            return;
        }
        if (syncType == 1) {
            Calendar day = Calendar.getInstance();
            // The day being requested is today minus syncDay; its date is broadcast before the
            // request goes out.
            day.add(Calendar.DAY_OF_MONTH, -syncDay);
            sendBroadcast(new Intent("SLEEP_DATA").putExtra("DATE", formatDay(day)));
            manager.getDetailActivityData(syncDay);
        } else {
            manager.getTotalActivityData(syncDay);
        }
        // If no reply comes within SYNC_WAIT ms, syncNext skips to the next day.
        handler.postDelayed(syncNext, SYNC_WAIT);
    }

    private void finishSync() {
        // A sleep sync only broadcasts that it is done.
        if (syncType == 1) {
            sendBroadcast(new Intent("SLEEP_DATA").putExtra("IS_SUCCESS", true));
            return;
        }
        // The list is taken into a local, so a later startSync that replaces upLoadRun does not
        // change what this thread uploads.
        final UpLoadRun run = upLoadRun;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network upload runs off the main thread. The success broadcast is sent
                    // even if the upload throws.
                    new UpLoadRunList().request(run);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendBroadcast(new Intent("GET_SPORT_DATA_SUCCESS").putExtra("TYPE", 1));
            }
        }).start();
    }

    private static String formatDay(Calendar day) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
    }

    private ArrayList<String> savedStepDays() {
        ArrayList<String> days = new ArrayList<String>();
        // Dates are returned ordered by UserTime.
        Cursor cursor = KBWDatabase.getinstanse(this).getReadableDatabase().query(StepData.tableName,
                new String[]{StepData.UserTime}, null, null, null, null, StepData.UserTime);
        while (cursor.moveToNext()) {
            days.add(cursor.getString(0));
        }
        cursor.close();
        return days;
    }

    /** 保存一天的运动总数，并加入待上传的列表 */
    private void saveStepData(Calendar day, int steps, float cal, float km, String time) {
        User profile = UserInfoDBUtil.getinstanse(this).getProfile(MyApplication.getContext().getUserID());
        // A missing profile gives a goal of 0.
        int goal = profile == null ? 0 : profile.goalstep;
        Rundata rundata = new Rundata();
        rundata.UserTime = formatDay(day);
        rundata.Distance = String.valueOf(km);
        rundata.GoalSteps = String.valueOf(goal);
        // Integer percentage. Example: 7500 steps with a goal of 10000 gives "75"; a goal of 0
        // gives "0" and avoids dividing by zero.
        rundata.FinishRate = goal == 0 ? "0" : String.valueOf(steps * 100 / goal);
        rundata.Steps = String.valueOf(steps);
        rundata.Calories = String.valueOf(cal);
        rundata.RunTime = time;
        upLoadRun.rundatas.add(rundata);

        ContentValues values = new ContentValues();
        values.put(StepData.UserTime, rundata.UserTime);
        values.put(StepData.Distance, rundata.Distance);
        values.put(StepData.GoalSteps, rundata.GoalSteps);
        values.put(StepData.FinishRate, rundata.FinishRate);
        values.put(StepData.Steps, rundata.Steps);
        values.put(StepData.Calories, rundata.Calories);
        values.put(StepData.RunTime, rundata.RunTime);
        SQLiteDatabase db = KBWDatabase.getinstanse(this).getWritableDatabase();
        // Any existing row for the day is deleted before inserting, so the table keeps one row per
        // day.
        db.delete(StepData.tableName, StepData.UserTime + "=?", new String[]{rundata.UserTime});
        db.insert(StepData.tableName, null, values);
    }

    /** 轨迹页请求的GPS定位，每次定位以TRACK_BROAD广播发出 */
    private void startLocation() {
        // The client is built only once per start/stop cycle.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            // Device_Sensors mode uses GPS only, with a fix every 2000 ms.
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            option.setInterval(2000);
            locationClient.setLocationOption(option);
            locationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    Intent intent = new Intent("TRACK_BROAD");
                    // All values are sent as strings, including errorCode, which receivers can
                    // check before using the coordinates.
                    intent.putExtra("latitude", String.valueOf(location.getLatitude()));
                    intent.putExtra("longitude", String.valueOf(location.getLongitude()));
                    intent.putExtra("accuracy", String.valueOf(location.getAccuracy()));
                    intent.putExtra("errorCode", String.valueOf(location.getErrorCode()));
                    sendBroadcast(intent);
                }
            });
        }
        locationClient.startLocation();
    }

    private void stopLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
            // The client is destroyed and nulled, so the next startLocation builds a new one.
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest launch.
        setIntent(intent);
        // tabs is null if onCreate redirected away.
        if (tabs != null) {
            selectTab(intent);
        }
    }

    private void selectTab(Intent intent) {
        // where = "message" opens the profile tab; anything else opens home.
        int tab = "message".equals(intent.getStringExtra("where")) ? R.id.tab_profile : R.id.tab_home;
        if (tabs.getCheckedRadioButtonId() == tab) {
            // RadioGroup.check on the id that is already checked fires no listener, so the tab is
            // shown directly.
            onCheckedChanged(tabs, tab);
        } else {
            tabs.check(tab);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == checkedId) {
                showFragment(i);
            }
        }
    }

    private void showFragment(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each fragment is added once and afterwards only shown or hidden, which keeps its state
        // between tab switches.
        if (fragments[index] == null) {
            fragments[index] = createFragment(index);
            transaction.add(R.id.main_content, fragments[index]);
        } else {
            transaction.show(fragments[index]);
        }
        if (current != null && current != fragments[index]) {
            transaction.hide(current);
        }
        current = fragments[index];
        // commitAllowingStateLoss lets a tab change still go through after the state has been
        // saved, for example from onNewIntent.
        transaction.commitAllowingStateLoss();
    }

    private Fragment createFragment(int index) {
        // Indices follow TAB_IDS; any unmatched index falls back to the home fragment.
        switch (index) {
            case 1:
                return new HealthManagerFragment();
            case 2:
                return new CommunityFragment();
            case 3:
                return new ProfileFragment();
            default:
                return new NewHomeFragment();
        }
    }
}
