/*
 * Drives the health screen's heart-rate monitoring and sleep-data sync, and opens web or native
 * pages for the other health tiles. A tap on the start button sends a local broadcast with the
 * start code; readings come back through getLocalBroad, are shown and kept in a rolling list of at
 * most 50, and a second tap sends the stop code, joins the list with "|" and uploads it through
 * updateHeartDate. With a band connected, the sleep tile sends a START_GET_SLEEP_DATA broadcast;
 * SleepDataReceiver shows progress per date and, on success, calls uploadSleepData, which ends by
 * opening the sleep web page. mDialog is the progress dialog for both flows.
 */
package com.prideren.client.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.b018test.Tools;
import com.prideren.client.R;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.activity.WeightSuperviseActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseFragment;
import com.prideren.client.entity.UpHeartData;
import com.prideren.client.manager.SleepDateManager;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.network.UpdateHeartDate;
import com.prideren.client.network.UploadSleepData;
import com.prideren.client.utils.SPUtil;
import com.prideren.client.utils.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HealthManagerFragment extends BaseFragment {

	/**
	 * Used both as the code sent to start collection and as the broad_type value that marks an
	 * incoming heart-rate reading in getLocalBroad.
	 */
	public static final int BROAD_HEART_NUM  = 1000;             //手环心率广播（启动采集）

	public static final int BROAD_HEART_NUM_STOP  = 1001;      // 停止采集广播Code

	private View mHealth;
    private ImageView health_scheme;
    private ImageView blood_pressure_scheme;
    private ImageView blood_glucose_scheme;
    private ImageView sleep_measure;
    private ImageView weigth_measure;

    private String commessage = "";
    private String date = "";
    private String msg;
    private int sleepNum = 0;
    private SleepDataReceiver broad;
    private IntentFilter intentFilter;
    private ProgressDialog mDialog;

    private TextView mTvStart;                  //开始监测
    private TextView mTvZhuiZong;               //心率追踪

    /**
     * True from a start tap that sent the start broadcast until the next stop tap; it picks which
     * branch a tap on mTvStart takes.
     */
    private boolean isStart = false;
    private boolean isYes = false;

    private TextView mTVHeartNum;               //当前心率
    /**
     * Holds at most 50 readings because getLocalBroad drops the oldest once a 51st arrives, so an
     * upload carries the latest 50.
     */
    private List<Integer> mHeartList = new ArrayList<Integer>();    //存取心率的集合
    /**
     * Filled on the background thread by updateHeartDate and read in its onPostExecute to show the
     * server's average.
     */
    private UpHeartData mHeartData;
    /**定时器*/
    private Timer timer;
    /**
     * The timer and task are both created when the handler receives message 1.
     */
    private TimerTask task;

    /**
     * Only broad_type BROAD_HEART_NUM is handled. A reading above zero means collection is
     * running: the preparing dialog closes, the button becomes a clickable stop button and the
     * value joins the history. A zero or missing HEART_NUM (default 0) is displayed but not
     * stored, and the button keeps showing that monitoring is in progress.
     */
    @Override
    public void getLocalBroad(int broadFromType, Intent intent) {
        super.getLocalBroad(broadFromType, intent);
        int type = intent.getIntExtra("broad_type", -1);
        if (type == BROAD_HEART_NUM){
            int num = intent.getIntExtra("HEART_NUM", 0);
            mTVHeartNum.setText(num + "");
            if (num > 0) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                mTvStart.setText("停止监测");
                mTvStart.setClickable(true);
                mHeartList.add(num);
                // Trims from the front: with 50 stored, the next add makes 51 and remove(0) drops
                // the oldest, leaving 50.
                if (mHeartList.size() > 50){
                    mHeartList.remove(0);
                }
            } else {
                mTvStart.setText("正在监测");
            }

        }
    }

    /**
     * Serves the two text buttons. Start and stop need Tools.DeviceType other than 0, and starting
     * also needs MainActivity.isConnect. After a start the button stays unclickable until the
     * first positive reading re-enables it in getLocalBroad.
     */
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == mTvStart.getId()) {
                if (Tools.DeviceType != 0) {
                    if (!isStart) {
                        if (!MainActivity.isConnect) {      //未连接可用手环
                            ToastUtil.toast("您当前还没有连接手环设备");
                        } else {
                            // Cancelable, so the user can leave the wait; otherwise the first
                            // positive reading closes it.
                            mDialog = ProgressDialog.show(mActivity, null, "正在准备监测，请耐心等待...");
                            mDialog.setCancelable(true);
                            // The action string is MainActivity's class name, sent together with
                            // the start code BROAD_HEART_NUM.
                            Intent mIntent = new Intent(MainActivity.class.getName());
                            sendLocalBroad(BROAD_HEART_NUM, mIntent);
                            isStart = true;
                            mTvStart.setText("正在监测");
                            mTvStart.setClickable(false);
                        }
                    } else {
                        Intent mIntent = new Intent(MainActivity.class.getName());
                        sendLocalBroad(BROAD_HEART_NUM_STOP, mIntent);
                        isStart = false;
                        mTvStart.setText("开始监测");
                        // Each reading is followed by "|" and the last character is then cut:
                        // readings 72, 75, 80 build "72|75|80|" and are sent as "72|75|80".
                        String mHeartStr = "";
                        for (int i : mHeartList){
                            mHeartStr += i + "|";
                        }
                        updateHeartDate(mHeartStr.substring(0, mHeartStr.length() - 1));        //数据上传
                        // Cleared after the joined string is handed to the upload, so the next
                        // session starts with an empty history.
                        mHeartList.clear();
                    }
                } else {
                    ToastUtil.toast("对不起，您的连接的手环设备不支持此功能！");
                }

            } else if (v.getId() == mTvZhuiZong.getId()) {      //心率追踪记录
                Intent intent =new Intent(HealthManagerFragment.this.getActivity(),MyWebActivity.class);
                // Appends the current user's id to the page address as a query parameter.
                intent.putExtra("url", "https://api.healthcenter.example/UserHealthCenter/HeartRateList.aspx?userid=" + MyApplication.getContext().getUserID());
                intent.putExtra("title","心率追踪");
                startActivity(intent);
            }
        }
    };

    /**
     * The view and its listeners are built only when mHealth is null and are reused after that.
     * initData runs on every call and registers a new sleep receiver, which onDestroyView
     * unregisters.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mHealth == null){
            mHealth = LayoutInflater.from(mActivity).inflate(R.layout.fragment_health_manager, null);
            mTvStart = (TextView) mHealth.findViewById(R.id.tv_health_start);
            mTvStart.setOnClickListener(mClick);
            mTvZhuiZong = (TextView) mHealth.findViewById(R.id.tv_health_stop);
            mTvZhuiZong.setOnClickListener(mClick);
            mTVHeartNum = (TextView) mHealth.findViewById(R.id.tv_health_num);
            mTVHeartNum.setText("0");

            bindViews(mHealth);
            bindListener();
        }
        initData();
        return mHealth;
    }

    private void bindViews(View v){
        health_scheme = (ImageView) v.findViewById(R.id.health_scheme);
        blood_pressure_scheme = (ImageView) v.findViewById(R.id.blood_pressure_scheme);
        blood_glucose_scheme = (ImageView) v.findViewById(R.id.blood_glucose_scheme);
        sleep_measure = (ImageView) v.findViewById(R.id.sleep_measure);
        weigth_measure = (ImageView) v.findViewById(R.id.weigth_measure);
    }

    private void bindListener(){
        // Passing this sends the five tiles to the fragment's own onClick, apart from mClick,
        // which handles the two text buttons.
        health_scheme.setOnClickListener(this);
        blood_pressure_scheme.setOnClickListener(this);
        blood_glucose_scheme.setOnClickListener(this);
        sleep_measure.setOnClickListener(this);
        weigth_measure.setOnClickListener(this);
    }

    /**
     * Listens for SLEEP_DATA broadcasts, which SleepDataReceiver turns into progress messages or
     * an upload.
     */
    private void initData(){
        intentFilter = new IntentFilter();
        intentFilter.addAction("SLEEP_DATA");
        broad = new SleepDataReceiver();
        mActivity.registerReceiver(broad, intentFilter);        //睡眠数据的注册广播
    }

    /**
     * The personalized plan, blood pressure and blood glucose tiles each open MyWebActivity with a
     * fixed page and title; the weight tile opens WeightSuperviseActivity.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        String url;
        String title;
        switch (view.getId()) {
            case R.id.health_scheme: //个性化方案
                url = "http://api.healthcenter.example/Health/UserSolution.aspx";
                title = "个性化健康方案";
                intent = new Intent(this.getActivity(), MyWebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivity(intent);
                break;
            case R.id.blood_pressure_scheme: //血压监测
                url = "http://api.healthcenter.example/Health/BloodPress.aspx";
                title = "血压管理";
                intent = new Intent(this.getActivity(), MyWebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivity(intent);
                break;
            case R.id.blood_glucose_scheme: //血糖监测
                url = "http://api.healthcenter.example/Health/BloodSugar.aspx";
                title = "血糖管理";
                intent = new Intent(this.getActivity(), MyWebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivity(intent);
                break;
            case R.id.sleep_measure: //睡眠数据
                // With a band connected, sleep data is synced first and uploadSleepData opens the
                // web page afterwards; without one, the page opens at once.
                if (MainActivity.isConnect){
                    mDialog = ProgressDialog.show(mActivity, "", "正在同步睡眠数据...", false);
                    // Not cancelable; it is dismissed in uploadSleepData's onPostExecute.
                    mDialog.setCancelable(false);
                    Intent sleepDataStart = new Intent();
                    sleepDataStart.setAction("START_GET_SLEEP_DATA");
                    sleepDataStart.putExtra("TYPE", 1);
                    mActivity.sendBroadcast(sleepDataStart);
                    //开始获取睡眠数据
                }else{  //手环没有连接
                    intent = new Intent(this.getActivity(), MyWebActivity.class);
                    intent.putExtra("url", "http://api.healthcenter.example/Health/Sleep.aspx");
                    intent.putExtra("title", "睡眠监测");
                    startActivity(intent);
                }
                break;
            case R.id.weigth_measure: //体重监测
                Intent weightSupervice = new Intent(mActivity, WeightSuperviseActivity.class);
                startActivity(weightSupervice);
                break;
            default:
                break;
        }
    }

    @Override
    protected void lazyLoad() {

    }

    /**
     * IS_SUCCESS true starts the upload of the data held by the SleepDateManager singleton. False,
     * the default, counts as progress, and the dialog shows which DATE is being fetched.
     */
    class SleepDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean is_success = intent.getBooleanExtra("IS_SUCCESS", false);
            if (is_success) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.setMessage("正在上传数据");
                }
                uploadSleepData(SleepDateManager.getInstance()); // 上传睡眠数据
            } else {
                String date = intent.getStringExtra("DATE");
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.setMessage("正在获取" + date + "的睡眠数据");
                }
            }
        }
    }

    /**
     * Only message 1 is handled: it starts a one-shot timer whose task posts message 2 back after
     * 5000 ms, and message 2 falls to the default branch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //启动定时器，5秒后发送消息2
                    timer = new Timer();
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            // The task runs on the timer's own thread and hands its result to the
                            // handler as a message.
                            Message message = new Message();
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    };
                    timer.schedule(task, 5000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initData, which runs on every onCreateView.
        mActivity.unregisterReceiver(broad); // 解除注册
    }


    /**
     * Sends the SleepDateManager's data in the background, without loading text. On RespCode 1 it
     * shows a success toast, stores today's date as yyyy-MM-dd under sleep_date and clears the
     * collected data. For any result it then calls clearJSON and opens the sleep web page, so the
     * page also opens after a failed upload.
     */
    private void uploadSleepData(final SleepDateManager instance) {
        ServerAsync async = new ServerAsync(mActivity, null) {
            @Override
            protected Integer doInBackground(String... strings) {
                // Stays -1 if the request throws IOException, and onPostExecute treats that as a
                // failure.
                Integer resId = -1;
                UploadSleepData sleepData = new UploadSleepData();
                try {
                    CuncResponse response = sleepData.request(instance);
                    msg = response.errorMsg;
                    resId = response.RespCode;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return resId;
            }

            @Override
            protected void onPostExecute(Integer resID) {
                if (mDialog != null && mDialog.isShowing()){
                    mDialog.dismiss();
                }
                if (resID == 1){
                    ToastUtil.toast("数据同步成功");
                    SimpleDateFormat dateFormat =   new SimpleDateFormat("yyyy-MM-dd");
                    // Kept only if formatting the current date throws.
                    String date = "0000-00-00";
                    try{
                        date = dateFormat.format(new Date());
                    }catch (Exception e){}
                    SPUtil.setObjectParam(mActivity, "sleep_date", date);
                    SleepDateManager.getInstance().clearData();
                }
                SleepDateManager.getInstance().clearJSON();
                Intent intent =new Intent(HealthManagerFragment.this.getActivity(),MyWebActivity.class);
                intent.putExtra("url","http://api.healthcenter.example/Health/Sleep.aspx");
                intent.putExtra("title","睡眠监测");
                startActivity(intent);
            }
        };
        async.execute("");
    }

    /**
     * Uploads the joined reading string under the current user's id while showing loading text.
     * Any exception leaves resID at -1. On RespCode 1 the heart-rate view shows avgvalues parsed
     * from the response body; otherwise it is reset to "0".
     */
    private void updateHeartDate(final String mHeartStr){
        ServerAsync async = new ServerAsync(mActivity, "正在加载...") {
            @Override
            protected Integer doInBackground(String... params) {
                Integer resID = -1;
                UpdateHeartDate getHeart = new UpdateHeartDate();
                try {
                    CuncResponse resp = getHeart.request(MyApplication.getContext().getUserID()  + "", mHeartStr);
                    commessage = resp.errorMsg;
                    mHeartData = getHeart.getHeart(resp.RespBody);
                    resID = resp.RespCode;
                } catch (Exception e) {
                    resID = -1;
                }
                return resID;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result == 1) {      //数据上传成功
                    mTVHeartNum.setText(mHeartData.avgvalues);
                    ToastUtil.toast("上传成功");
                } else {
                    mTVHeartNum.setText("0");
                    ToastUtil.toast("上传失败");
                }
            }
        };
        async.execute("");
    }

}
