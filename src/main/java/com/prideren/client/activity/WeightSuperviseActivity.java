/*
 * Shows the body-composition record of weight users loaded from the server, and feeds new readings
 * from a Bluetooth scale back to it. onResume loads up to 300 users, and picking one in the
 * horizontal list calls requestDate. requestDate fills the metric views and grades each metric
 * against thresholds that depend on sex, age, height or weight. The device button packs the user's
 * sex, height and age into an 8-byte frame kept in sendContent, then scans for devices whose name
 * contains "scale". Picking one connects over BLE through BluetoothLeService or over an RFCOMM
 * socket, writes the frame, and hands returned hex frames to parse, which shows and uploads them;
 * a successful upload reloads the record.
 */
package com.prideren.client.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.adapter.WeightUserAdapter;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.blu.weight.BlueSingleton;
import com.prideren.client.blu.weight.Receive;
import com.prideren.client.blu.weight.adapter.DeviceAdapter;
import com.prideren.client.blu.weight.service.BluetoothLeService;
import com.prideren.client.blu.weight.util.BleUtil;
import com.prideren.client.blu.weight.util.ScannedDevice;
import com.prideren.client.entity.WeightUser;
import com.prideren.client.entity.WeightUserDetailEntity;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.network.UploadWeightUserData;
import com.prideren.client.network.WeightSuperviseList;
import com.prideren.client.network.WeightUserDetail;
import com.prideren.client.utils.ToastUtil;
import com.prideren.client.views.HorizontalListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements LeScanCallback so that startScan can pass this activity to startLeScan and receive
 * results in onLeScan.
 */
public class WeightSuperviseActivity extends BaseActivity implements BluetoothAdapter.LeScanCallback {

    // 详细信息中显示的图标颜色
    private static final int BLUE = 0;
    private static final int GREEN = 1;
    private static final int ORANGE = 2;

    /**
     * Error text shared by the network tasks: doInBackground stores the server's errorMsg or an
     * exception message here, and onPostExecute toasts it on failure, so whichever task wrote last
     * decides what a failure toast shows.
     */
    private String message = "";
    /**
     * Users shown in the list. getWeightUserList replaces the whole list object on success, and
     * the handlers read it with users.get(selecotrPosition), so the index and the list must stay
     * in step.
     */
    private List<WeightUser> users = new ArrayList<>();
    private WeightUserAdapter adapter = null;
    /**
     * Index into users of the selected entry. The list click sets it and onResume resets it to 0,
     * matching the first user, whose record getWeightUserList requests after a load.
     */
    private int selecotrPosition = 0;//列表中选中的用户
    /**
     * Row picked in the device popup; it indexes mDeviceAdapter.mList when the connection starts.
     */
    private int selectorDevice = 0;
    /**
     * Hex text of the 8-byte setup frame, rebuilt by bytesToHexString on each device-button click,
     * so its bytes are separated by spaces; the BLE and classic writers strip those spaces before
     * hexStringToBytes. It stays null until the first click.
     */
    private String sendContent = null;
    /**
     * Latest record decoded by requestDate's background step and read back in its onPostExecute.
     */
    private WeightUserDetailEntity userDetailEntity = null;
    private static final int REQUESTCODE = 101;
    private int index;

    private ImageView mBack;
    private TextView mAdd;
    private HorizontalListView mListView;
    private TextView mDeviceTv;
    private TextView tiZhong;
    private TextView zhiFangLv;
    private TextView jiRouLv;
    private TextView neiZangZhiFang;
    private TextView jiChuDaiXie;
    private TextView shuiFen;
    private TextView guLiang;
    private TextView bmiNum;
    private TextView mListViewStatus;
    private ImageView imgPianShou;
    private ImageView imgBiaoZhun;
    private ImageView imgFeiPang;
    private ImageView imgZhongDu;
    private TextView balancetextTv;
    private TextView doctortextTv;
    private TextView visceralfattextTv;
    private TextView scoreTv;
    private TextView scoretextTv;
    private TextView testtextTv;
    private TextView mIntput;
    private TextView mHistory;
    private ImageView imgWeight;
    private ImageView imgZhiFang;
    private ImageView imgJiRou;
    private ImageView imgNeiZang;
    private ImageView imgJiChu;
    private ImageView imgWater;
    private ImageView imgGuliang;
    private LinearLayout mWeightLL;
    private LinearLayout mFatLL;
    private LinearLayout mMuscleLL;
    private LinearLayout mVisceralFatLL;
    private LinearLayout mKcalLL;
    private LinearLayout mBoneLL;
    private LinearLayout mWaterLL;
    private View mWeightView;
    private View mFatView;
    private View mMuscleView;
    private View mVisceralFatView;
    private View mKcalView;
    private View mWaterView;
    private View mBoneView;



    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(service, conn, flags);
    }

    /**
     * Calls init first, then requires API 18 and the BLE feature for the scale path; bleflag
     * records the result and gates both the enable request below and the singleton in onResume.
     * When no adapter can be obtained it toasts and returns early, skipping the enable prompt.
     */
    @Override
    protected void initData() {
        init();
        // Below API 18 the BLE branch is skipped entirely: bleflag stays false and the version
        // toast at the end is shown instead of an enable request.
        if (Build.VERSION.SDK_INT < 18)
            bleflag = false;
        else {

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                System.out.println(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
                ToastUtil.toast("该设备不支持蓝牙");
                bleflag = false;
            } else
                bleflag = true;

            // NoClassDefFoundError is caught so that a missing Bluetooth class leaves
            // mBluetoothAdapter null, which the next check turns into a toast and an early return.
            try {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            } catch (NoClassDefFoundError nce) {
                nce.printStackTrace();
            }

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                ToastUtil.toast("该设备不支持蓝牙");
                return;
            }
        }

        //如果当前蓝牙设备没有打开，则提示用户打开蓝牙
        if (bleflag) {
            // Declining this request comes back to onActivityResult, which finishes the activity
            // for REQUEST_ENABLE_BT_CLICK with RESULT_CANCELED.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_CLICK);
            }
        }

        else
            ToastUtil.toast("请确保系统版本在4.3以上");
    }

    @Override
    protected void bindListener() {
        // Clickable views all go to onClick, which dispatches by view id; the list uses its own
        // listener because a tap there changes the selected user.
        mBack.setOnClickListener(this);
        mAdd.setOnClickListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The highlight and selecotrPosition change first, then the views are cleared and
                // every detail panel closed before the request starts, so the previous user's
                // values are not shown while the request runs and a failed request leaves the
                // zeros from clearDatas.
                adapter.setSelectorItem(position);
                selecotrPosition = position;

                //重置显示数据
                clearDatas();
                goneAllDetailViews();
                //请求测量信息数据
                requestDate(users.get(selecotrPosition).weightuserid, 0, 1);
            }
        });

        mDeviceTv.setOnClickListener(this);
        mIntput.setOnClickListener(this);
        mWeightLL.setOnClickListener(this);
        mFatLL.setOnClickListener(this);
        mMuscleLL.setOnClickListener(this);
        mVisceralFatLL.setOnClickListener(this);
        mKcalLL.setOnClickListener(this);
        mWaterLL.setOnClickListener(this);
        mBoneLL.setOnClickListener(this);
        mHistory.setOnClickListener(this);
    }

    /**
     * 数据初始化时候进行重置，被刷新时候也应用此方法作为重置数据使用
     */
    private void clearDatas() {
        balancetextTv.setText("暂无");    //平衡情况
        doctortextTv.setText("暂无");     //医生建议
        visceralfattextTv.setText("暂无");    //内脏脂肪
        scoreTv.setText("暂无");   //分数
        scoretextTv.setText("暂无");  //总结
        testtextTv.setText("暂无");
        // Numeric views get "0" rather than empty text because the detail toggles in onClick treat
        // "0" as no data and refuse to open; each icon is set back to the placeholder so no grade
        // from a previous record remains.
        tiZhong.setText("0");    //体重
        imgWeight.setBackgroundResource(R.drawable.ic_home_title_p);
        zhiFangLv.setText("0");  //脂肪率
        imgZhiFang.setBackgroundResource(R.drawable.ic_home_title_p);
        jiRouLv.setText("0");    //肌肉率
        imgJiRou.setBackgroundResource(R.drawable.ic_home_title_p);
        neiZangZhiFang.setText("0");     //内脏脂肪
        imgNeiZang.setBackgroundResource(R.drawable.ic_home_title_p);
        jiChuDaiXie.setText("0");     //基础代谢
        imgJiChu.setBackgroundResource(R.drawable.ic_home_title_p);
        shuiFen.setText("0");     //水分
        imgWater.setBackgroundResource(R.drawable.ic_home_title_p);
        guLiang.setText("0");     //骨量
        imgGuliang.setBackgroundResource(R.drawable.ic_home_title_p);
        bmiNum.setText("0");     //BMI
        // All four BMI markers are hidden; requestDate shows one of them again when a record with
        // a numeric BMI arrives.
        imgPianShou.setVisibility(View.INVISIBLE);
        imgBiaoZhun.setVisibility(View.INVISIBLE);
        imgFeiPang.setVisibility(View.INVISIBLE);
        imgZhongDu.setVisibility(View.INVISIBLE);
    }


    @Override
    protected void bindViews() {
        // Each metric has a value TextView, an icon ImageView graded by requestDate, a clickable
        // LinearLayout and an included detail panel that the LinearLayout toggles in onClick;
        // every id must exist in the layout set by initContentView or the later casts and calls
        // fail.
        mBack = (ImageView) findViewById(R.id.activity_weight_supervise_back);
        mAdd = (TextView) findViewById(R.id.activity_weight_supervise_add);
        mListView = (HorizontalListView) findViewById(R.id.activity_weight_supervise_lv);
        mDeviceTv = (TextView) findViewById(R.id.activity_weight_supervise_device);

        tiZhong = (TextView) findViewById(R.id.activity_weight_supervise_weight_tv);    //体重
        zhiFangLv = (TextView) findViewById(R.id.activity_weight_supervise_zhifang_tv);  //脂肪率
        jiRouLv = (TextView) findViewById(R.id.activity_weight_supervise_jirou_tv);    //肌肉率
        neiZangZhiFang = (TextView) findViewById(R.id.activity_weight_supervise_neizang_tv);     //内脏脂肪
        jiChuDaiXie = (TextView) findViewById(R.id.activity_weight_supervise_kcal_tv);     //基础代谢
        shuiFen = (TextView) findViewById(R.id.activity_weight_supervise_shuifen_tv);     //水分
        guLiang = (TextView) findViewById(R.id.activity_weight_supervise_guliang_tv);     //骨量
        bmiNum = (TextView) findViewById(R.id.activity_weight_supervise_bmi_num);     //BMI

        mListViewStatus = (TextView) findViewById(R.id.activity_weight_supervise_lv_status);

        imgPianShou = (ImageView) findViewById(R.id.activity_weight_supervise_pianshou);
        imgBiaoZhun = (ImageView) findViewById(R.id.activity_weight_supervise_biaozhun);
        imgFeiPang = (ImageView) findViewById(R.id.activity_weight_supervise_feipang);
        imgZhongDu = (ImageView) findViewById(R.id.activity_weight_supervise_zhongdu);


        balancetextTv = (TextView) findViewById(R.id.activity_weight_supervise_balancetext);    //平衡情况
        doctortextTv = (TextView) findViewById(R.id.activity_weight_supervise_doctortext);     //医生建议
        visceralfattextTv = (TextView) findViewById(R.id.activity_weight_supervise_visceralfattext);    //内脏脂肪
        scoreTv = (TextView) findViewById(R.id.activity_weight_supervise_score);   //分数
        scoretextTv = (TextView) findViewById(R.id.activity_weight_supervise_scoretext);  //总结
        testtextTv = (TextView) findViewById(R.id.activity_weight_supervise_testtext);
        mIntput = (TextView) findViewById(R.id.activity_weight_supervise_intput);
        mHistory = (TextView) findViewById(R.id.activity_weight_supervise_history);

        imgWeight = (ImageView) findViewById(R.id.activity_weight_supervise_weight_img);
        imgZhiFang = (ImageView) findViewById(R.id.activity_weight_supervise_zhifang_img);
        imgJiRou = (ImageView) findViewById(R.id.activity_weight_supervise_jirou_img);
        imgNeiZang = (ImageView) findViewById(R.id.activity_weight_supervise_neizang_img);
        imgJiChu = (ImageView) findViewById(R.id.activity_weight_supervise_kcal_img);
        imgWater = (ImageView) findViewById(R.id.activity_weight_supervise_water_img);
        imgGuliang = (ImageView) findViewById(R.id.activity_weight_supervise_guliang_img);

        mWeightLL = (LinearLayout) findViewById(R.id.activity_weight_supervise_weight_ll);
        mFatLL = (LinearLayout) findViewById(R.id.activity_weight_supervise_fat_ll);
        mMuscleLL = (LinearLayout) findViewById(R.id.activity_weight_supervise_muscle_ll);
        mVisceralFatLL = (LinearLayout) findViewById(R.id.activity_weight_supervise_visceralfat_ll);
        mKcalLL = (LinearLayout) findViewById(R.id.activity_weight_supervise_kcal_ll);
        mBoneLL = (LinearLayout) findViewById(R.id.activity_weight_supervise_bone_ll);
        mWaterLL = (LinearLayout) findViewById(R.id.activity_weight_supervise_water_ll);

        // Included detail panels. setDetailView looks its child views up inside whichever of these
        // it is given, so each include must contain the include_weight_supervice_detail ids.
        mWeightView = findViewById(R.id.activity_weight_supervise_weight_include);
        mFatView = findViewById(R.id.activity_weight_supervise_fat_include);
        mMuscleView = findViewById(R.id.activity_weight_supervise_muscle_include);
        mVisceralFatView = findViewById(R.id.activity_weight_supervise_visceralfat_include);
        mKcalView = findViewById(R.id.activity_weight_supervise_kcal_include);
        mWaterView = findViewById(R.id.activity_weight_supervise_water_include);
        mBoneView = findViewById(R.id.activity_weight_supervise_bone_include);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_weight_supervise);
    }

    /**
     * Dispatches clicks by view id. For the detail rows a visible panel is hidden; a hidden one
     * opens only when its value text is non-blank and not "0" (for bone the weight text is
     * checked), after setDetailView fills the two threshold labels and marks one of three icons.
     * The thresholds here repeat those used for the icons in requestDate, so both places must be
     * changed together.
     */
    @Override
    public void onClick(View view) {

        // When users is empty, the add button passes and back finishes the activity; any other
        // view toasts and returns, because the later cases read users.get(selecotrPosition).
        if
                (users == null || (users.size() == 0 && !(view.getId() == R.id.activity_weight_supervise_add))) {
            if (view.getId() == R.id.activity_weight_supervise_back)
                finish();
            else {
                ToastUtil.toast("没有获取到任何信息,请检查网络连接设置或添加用户信息");
                return;
            }
        }
        switch (view.getId()) {
            case R.id.activity_weight_supervise_back:
                finish();
                break;
            case R.id.activity_weight_supervise_add:
                startActivity(new Intent(this, AddWeightUserActivity.class));
                break;
            case R.id.activity_weight_supervise_device:
                // 获取消息，组合后发送给蓝牙

                WeightUser weightUser = users.get(selecotrPosition);
                //计算出年龄
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // Age is the difference of calendar years from Date.getYear, so a birthday still
                // to come this year already counts; a missing or unparsable birthday leaves 0, and
                // that 0 still goes into the frame.
                int age = 0;
                try {
                    Date date = format.parse(weightUser.birthday);
                    Date dateNow = new Date();
                    age = dateNow.getYear() - date.getYear();
                } catch (Exception e) {

                }
                // Sex text "1" is sent as 1 and "2" as 0; any other value keeps the default 1.
                int sex = 1;
                if (weightUser.sex.equals("1"))
                    sex = 1;
                else if (weightUser.sex.equals("2"))
                    sex = 0;

                // Bytes 0, 1, 3 and 6 are fixed; byte 2 is the sex, byte 4 the height in cm and
                // byte 5 the age, each cast to a byte so only the low 8 bits remain (175 becomes
                // 0xAF). Byte 7 is the XOR of bytes 1 to 6. Integer.parseInt throws on a
                // non-numeric height, ending the click there.
                byte[] frame = new byte[8];
                frame[0] = (byte) 0xfe;
                frame[1] = (byte) 0x01;
                frame[2] = (byte) sex;
                frame[3] = (byte) 0x00;
                frame[4] = (byte) Integer.parseInt(weightUser.bodyheight);
                frame[5] = (byte) age;
                frame[6] = (byte) 1;
                // Worked check for sex 1, 175 cm and age 30: bytes 1 to 6 are 01 01 00 AF 1E 01.
                // XOR runs 01^01 = 00, ^00 = 00, ^AF = AF, ^1E = B1, ^01 = B0, so byte 7 is B0.
                byte check = 0;
                for (int i = 1; i < 7; i++) {
                    check ^= frame[i];
                }
                frame[7] = check;
                // Stored as text such as "FE 01 01 00 AF 1E 01 B0 " for the writers to strip and
                // convert back to bytes.
                sendContent = bytesToHexString(frame);

                // The popup and its DeviceAdapter are created only on the first click; later
                // clicks re-show the same popup with the same dimming, so from here on
                // mDeviceAdapter is non-null.
                if (popupWindow == null)
                    showDevicePop();
                else {
                    backgroundAlpha(0.5f);
                    popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                }

                // Prunes the device list before a new scan. With no connected device every entry
                // is removed; with one, only the entry that has its address is removed. A copy is
                // iterated because the loop removes items from mList itself.
                List<ScannedDevice> tempList =    new ArrayList<>();
                tempList.addAll( mDeviceAdapter.mList);
                for (int i = 0; i < tempList.size(); i++) {
                    ScannedDevice sDevice = tempList.get(i);
                    if (mDevice == null || (mDevice!=null && mDevice.getAddress().equals(sDevice.getDevice().getAddress()))) {
                           mDeviceAdapter.mList.remove(sDevice);
                    }
                }
                mDeviceAdapter.notifyDataSetChanged();
                // A scan starts only if the singleton reports none running. The singleton was
                // given mHandler in onResume, and message 110 on that handler adds a device to
                // this list.
                if (!singleton.getmScanning())
                {
                    singleton.scanLeDevice(true,this,mServiceConnection);

                }
                break;

            case R.id.activity_weight_supervise_weight_ll:
                // Weight is graded by the BMI text, not the weight: 18.5 or below is blue, above
                // 24 orange, otherwise green. For BMI 23.0 the panel marks green between the
                // labels 18.5 and 24.
                if (mWeightView.getVisibility() == View.GONE) {
                    String bmi = bmiNum.getText().toString();
                    if (!isEmpty(bmi) && !bmi.equals("0")) {
                        int colorImg = 0;
                        if (Double.parseDouble(bmi) <= 18.5)
                            colorImg = BLUE;
                        else if (Double.parseDouble(bmi) > 24)
                            colorImg = ORANGE;
                        else
                            colorImg = GREEN;
                        setDetailView(mWeightView, "18.5", "24", "偏瘦", "健康", "偏胖", colorImg);
                        mWeightView.setVisibility(View.VISIBLE);
                    }
                } else
                    mWeightView.setVisibility(View.GONE);
                break;
            case R.id.activity_weight_supervise_fat_ll:
                if (mFatView.getVisibility() == View.GONE) {
                    //计算出年龄
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
                    // Same calendar-year age as in the device case. age2 picks one of three bands:
                    // 39 or younger, over 60, or 40 to 60.
                    int age2 = 0;
                    try {
                        Date date = format2.parse(users.get(selecotrPosition).birthday);
                        Date dateNow = new Date();
                        age2 = dateNow.getYear() - date.getYear();
                    } catch (Exception e) {

                    }

                    String fat = zhiFangLv.getText().toString();
                    if (!isEmpty(fat) && !fat.equals("0")) {
                        // A sex text ending in "1" takes the male thresholds and any other value
                        // the female ones. For a man aged 30 with fat 15, 15 is above 10 and below
                        // 17, so the panel marks green between the labels 11 and 16.
                        if (users.get(selecotrPosition).sex.endsWith("1")) {
                            if (age2 <= 39) {
                                int colorImg = 0;
                                if (Double.parseDouble(fat) <= 10)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(fat) >= 17)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mFatView, "11", "16", "偏瘦", "健康", "偏胖", colorImg);

                            } else if (age2 > 60) {
                                int colorImg = 0;
                                if (Double.parseDouble(fat) <= 13)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(fat) >= 20)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mFatView, "14", "19", "偏瘦", "健康", "偏胖", colorImg);
                            } else {
                                int colorImg = 0;
                                if (Double.parseDouble(fat) <= 11)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(fat) >= 18)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mFatView, "12", "17", "偏瘦", "健康", "偏胖", colorImg);
                            }

                        } else {
                            if (age2 <= 39) {
                                int colorImg = 0;
                                if (Double.parseDouble(fat) <= 20)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(fat) >= 28)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mFatView, "21", "27", "偏瘦", "健康", "偏胖", colorImg);

                            } else if (age2 > 60) {
                                int colorImg = 0;
                                if (Double.parseDouble(fat) <= 22)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(fat) >= 30)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mFatView, "23", "29", "偏瘦", "健康", "偏胖", colorImg);
                            } else {
                                int colorImg = 0;
                                if (Double.parseDouble(fat) <= 21)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(fat) >= 29)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mFatView, "22", "28", "偏瘦", "健康", "偏胖", colorImg);
                            }

                        }

                        mFatView.setVisibility(View.VISIBLE);
                    }
                } else
                    mFatView.setVisibility(View.GONE);
                break;
            case R.id.activity_weight_supervise_muscle_ll:
                if (mMuscleView.getVisibility() == View.GONE) {
                    // Muscle bands depend on the stored height: men below 160 cm, above 170 cm or
                    // in between; women below 150 cm, above 160 cm or in between. Both limits are
                    // strict, so a value equal to a label, such as 46.5, is green.
                    String bodyHeight = users.get(selecotrPosition).bodyheight;
                    String muscle = jiRouLv.getText().toString();
                    if (!isEmpty(bodyHeight) && !isEmpty(muscle) && !muscle.equals("0")) {
                        if (users.get(selecotrPosition).sex.endsWith("1")) {
                            if (Double.parseDouble(bodyHeight) < 160) {
                                int colorImg = 0;
                                if (Double.parseDouble(muscle) < 38.5)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(muscle) > 46.5)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mMuscleView, "38.5", "46.5", "偏低", "正常", "偏高", colorImg);
                            } else if (Double.parseDouble(bodyHeight) > 170) {
                                int colorImg = 0;
                                if (Double.parseDouble(muscle) < 49.4)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(muscle) > 59.4)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mMuscleView, "49.4", "59.4", "偏低", "正常", "偏高", colorImg);
                            } else {
                                int colorImg = 0;
                                if (Double.parseDouble(muscle) < 44)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(muscle) > 52.4)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mMuscleView, "44", "52.4", "偏低", "正常", "偏高", colorImg);
                            }
                        } else {
                            if (Double.parseDouble(bodyHeight) < 150) {
                                int colorImg = 0;
                                if (Double.parseDouble(muscle) < 29.1)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(muscle) > 34.7)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mMuscleView, "29.1", "34.7", "偏低", "正常", "偏高", colorImg);
                            } else if (Double.parseDouble(bodyHeight) > 160) {
                                int colorImg = 0;
                                if (Double.parseDouble(muscle) < 36.5)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(muscle) > 42.5)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mMuscleView, "36.5", "42.5", "偏低", "正常", "偏高", colorImg);
                            } else {
                                int colorImg = 0;
                                if (Double.parseDouble(muscle) < 32.9)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(muscle) > 37.5)
                                    colorImg = ORANGE;
                                else
                                    colorImg = GREEN;
                                setDetailView(mMuscleView, "32.9", "37.5", "偏低", "正常", "偏高", colorImg);
                            }
                        }
                        mMuscleView.setVisibility(View.VISIBLE);
                    }
                } else
                    mMuscleView.setVisibility(View.GONE);
                break;
            case R.id.activity_weight_supervise_visceralfat_ll:
                if (mVisceralFatView.getVisibility() == View.GONE) {
                    // Visceral fat from 1 to 9 marks blue (正常), 10 to 15 green (偏高), and any other
                    // level, such as 16, orange (严重偏高); the colours follow these labels rather
                    // than low, normal and high.
                    String neizang = neiZangZhiFang.getText().toString();
                    if (!isEmpty(neizang) && !neizang.equals("0")) {
                        int colorImg = 0;
                        if (Double.parseDouble(neizang) >= 1 && Double.parseDouble(neizang) <= 9)
                            colorImg = BLUE;
                        else if (Double.parseDouble(neizang) >= 10 && Double.parseDouble(neizang) <= 15)
                            colorImg = GREEN;
                        else
                            colorImg = ORANGE;
                        setDetailView(mVisceralFatView, "10", "15", "正常", "偏高", "严重偏高", colorImg);
                        mVisceralFatView.setVisibility(View.VISIBLE);
                    }
                } else
                    mVisceralFatView.setVisibility(View.GONE);
                break;
            case R.id.activity_weight_supervise_kcal_ll:
                if (mKcalView.getVisibility() == View.GONE) {
                    //计算出年龄
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                    int age1 = 0;
                    try {
                        Date date = format1.parse(users.get(selecotrPosition).birthday);
                        Date dateNow = new Date();
                        age1 = dateNow.getYear() - date.getYear();
                    } catch (Exception e) {

                    }
                    // A reference value, newhot, is computed from BMI, height and age. The
                    // measured value minus newhot, truncated toward zero, is graded: above 50
                    // orange, 0 to 50 green, below 0 blue. For a man with BMI 22, height 170 and
                    // age 30: 67 + 302.06 + 850 − 207 = 1012.06. A reading of 1050 leaves 37,
                    // which is green; a gap of −0.9 truncates to 0 and is also green.
                    String kcal = jiChuDaiXie.getText().toString();
                    if (!isEmpty(kcal) && !kcal.equals("0")) {
                        String bmi = bmiNum.getText().toString();
                        String bodyHeight = users.get(selecotrPosition).bodyheight;
                        double newhot = 0;
                        if (users.get(selecotrPosition).sex.endsWith("1")) {//男
                            newhot = 67 + 13.73 * Double.parseDouble(bmi) + 5 * Double.parseDouble(bodyHeight) - 6.9 * age1;
                        } else {
                            newhot = 661 + 9.6 * Double.parseDouble(bmi) + 1.72 * Double.parseDouble(bodyHeight) - 4.7 * age1;
                        }

                        int int_kcal = (int) (Double.parseDouble(kcal) - newhot);
                        int colorImg = 0;
                        if (int_kcal > 50)
                            colorImg = ORANGE;
                        else if (int_kcal <= 50 && int_kcal >= 0)
                            colorImg = GREEN;
                        else
                            colorImg = BLUE;
                        setDetailView(mKcalView, "0", "50", "偏低", "正常", "偏高", colorImg);
                        mKcalView.setVisibility(View.VISIBLE);
                    }
                } else
                    mKcalView.setVisibility(View.GONE);
                break;
            case R.id.activity_weight_supervise_water_ll:
                if (mWaterView.getVisibility() == View.GONE) {
                    // Water bands differ by sex: men 55 to 65, women 45 to 60, both limits
                    // inclusive for green.
                    String shuifen = shuiFen.getText().toString();
                    if (!isEmpty(shuifen) && !shuifen.equals("0")) {
                        if (users.get(selecotrPosition).sex.endsWith("1")) {

                            int colorImg = 0;
                            if (Double.parseDouble(shuifen) < 55)
                                colorImg = BLUE;
                            else if (Double.parseDouble(shuifen) > 65)
                                colorImg = ORANGE;
                            else
                                colorImg = GREEN;
                            setDetailView(mWaterView, "55", "65", "偏低", "正常", "偏高", colorImg);
                            mWaterView.setVisibility(View.VISIBLE);
                        } else {
                            int colorImg = 0;
                            if (Double.parseDouble(shuifen) < 45)
                                colorImg = BLUE;
                            else if (Double.parseDouble(shuifen) > 60)
                                colorImg = ORANGE;
                            else
                                colorImg = GREEN;
                            setDetailView(mWaterView, "45", "60", "偏低", "正常", "偏高", colorImg);
                            mWaterView.setVisibility(View.VISIBLE);
                        }
                    }
                } else
                    mWaterView.setVisibility(View.GONE);
                break;
            case R.id.activity_weight_supervise_bone_ll:
                if (mBoneView.getVisibility() == View.GONE) {

                    // Bone is graded inside weight bands taken from the weight text: for men below
                    // 60, 60 to under 75, and 75 and up; for women below 45, 45 to 60, and above
                    // 60. Upper limits are inclusive in some bands (≤ 3, ≤ 2.1) and exclusive in
                    // others (< 3.4, < 3.7). A man of 66.6 kg with 2.8 kg of bone falls in the 2.4
                    // to 3.4 band and marks green.
                    String tizhong = tiZhong.getText().toString();
                    if (!isEmpty(tizhong) && !tizhong.equals("0")) {
                        if (users.get(selecotrPosition).sex.endsWith("1")) {
                            if (Double.parseDouble(tizhong) < 60) {
                                int colorImg = 0;
                                if (Double.parseDouble(guLiang.getText().toString()) < 2)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 2 && Double.parseDouble(guLiang.getText().toString()) <= 3)
                                    colorImg = GREEN;
                                else
                                    colorImg = ORANGE;
                                setDetailView(mBoneView, "2.0", "3.0", "偏低", "正常", "偏高", colorImg);
                            } else if (Double.parseDouble(tizhong) >= 60 && Double.parseDouble(tizhong) < 75) {
                                int colorImg = 0;
                                if (Double.parseDouble(guLiang.getText().toString()) < 2.4)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 2.4 && Double.parseDouble(guLiang.getText().toString()) < 3.4)
                                    colorImg = GREEN;
                                else
                                    colorImg = ORANGE;
                                setDetailView(mBoneView, "2.4", "3.4", "偏低", "正常", "偏高", colorImg);
                            } else if (Double.parseDouble(tizhong) >= 75) {
                                int colorImg = 0;
                                if (Double.parseDouble(guLiang.getText().toString()) < 2.7)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 2.7 && Double.parseDouble(guLiang.getText().toString()) < 3.7)
                                    colorImg = GREEN;
                                else
                                    colorImg = ORANGE;
                                setDetailView(mBoneView, "2.7", "3.7", "偏低", "正常", "偏高", colorImg);
                            }

                        } else {
                            if (Double.parseDouble(tizhong) < 45) {
                                int colorImg = 0;
                                if (Double.parseDouble(guLiang.getText().toString()) < 1.5)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 1.5 && Double.parseDouble(guLiang.getText().toString()) <= 2.1)
                                    colorImg = GREEN;
                                else
                                    colorImg = ORANGE;
                                setDetailView(mBoneView, "1.5", "2.1", "偏低", "正常", "偏高", colorImg);
                            } else if (Double.parseDouble(tizhong) >= 45 && Double.parseDouble(tizhong) <= 60) {
                                int colorImg = 0;
                                if (Double.parseDouble(guLiang.getText().toString()) < 1.9)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 1.9 && Double.parseDouble(guLiang.getText().toString()) <= 2.5)
                                    colorImg = GREEN;
                                else
                                    colorImg = ORANGE;
                                setDetailView(mBoneView, "1.9", "2.5", "偏低", "正常", "偏高", colorImg);
                            } else if (Double.parseDouble(tizhong) > 60) {
                                int colorImg = 0;
                                if (Double.parseDouble(guLiang.getText().toString()) < 2.2)
                                    colorImg = BLUE;
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 2.2 && Double.parseDouble(guLiang.getText().toString()) <= 2.8)
                                    colorImg = GREEN;
                                else
                                    colorImg = ORANGE;
                                setDetailView(mBoneView, "2.2", "2.8", "偏低", "正常", "偏高", colorImg);
                            }
                        }
                        mBoneView.setVisibility(View.VISIBLE);
                    }
                } else
                    mBoneView.setVisibility(View.GONE);
                break;

            case R.id.activity_weight_supervise_intput:
                //录入计算数据
                showIntputPop();
                break;

            case R.id.activity_weight_supervise_history:
                // Opens the history page in MyWebActivity, with the selected user's weightuserid
                // appended as a query parameter and the user's truename as the title.
                Intent historyIntent = new Intent(this, MyWebActivity.class);
                historyIntent.putExtra("url", "http://api.health.example/Health/WeightHistoryList.aspx?weightuserid="+ users.get(selecotrPosition).weightuserid);
                historyIntent.putExtra("title", users.get(selecotrPosition).truename);
                startActivity(historyIntent);
        }

    }

    /**
     * 隐藏所有详细信息
     */
    private void goneAllDetailViews() {
        // Called when another user is picked, since an open panel would otherwise keep the
        // previous user's labels and mark.
        mWeightView.setVisibility(View.GONE);
        mFatView.setVisibility(View.GONE);
        mMuscleView.setVisibility(View.GONE);
        mVisceralFatView.setVisibility(View.GONE);
        mKcalView.setVisibility(View.GONE);
        mWaterView.setVisibility(View.GONE);
        mBoneView.setVisibility(View.GONE);
    }

    /**
     * 设置详细信息布局上的数值
     *
     * @param colorImg   标识, 根据colorImg确定其显示图片 (0 蓝, 1 绿, 其他 橙)
     */
    private void setDetailView(View v, String oneNum, String twoNum, String blueState, String greenState, String orangeState,
                               int colorImg) {
        // oneNum and twoNum are only the labels between the three states; the caller computes
        // colorImg itself, so the labels and the marked icon must come from the same thresholds.
        TextView oneNumTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_one_num);
        TextView twoNumTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_two_num);
        TextView blueStateTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_blue_state);
        TextView greenStateTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_green_state);
        TextView orangeStateTV = (TextView) v.findViewById(R.id.include_weight_supervice_detail_orange_state);

        ImageView blueImgIV = (ImageView) v.findViewById(R.id.include_weight_supervice_detail_blue_img);
        ImageView greenImgIV = (ImageView) v.findViewById(R.id.include_weight_supervice_detail_green_img);
        ImageView orangeImgIV = (ImageView) v.findViewById(R.id.include_weight_supervice_detail_orange_img);

        oneNumTV.setText(oneNum);
        twoNumTV.setText(twoNum);
        blueStateTV.setText(blueState);
        greenStateTV.setText(greenState);
        orangeStateTV.setText(orangeState);

        // All three icons are hidden first so a reopened panel never keeps the mark from an
        // earlier call; any colorImg other than BLUE or GREEN marks orange.
        blueImgIV.setVisibility(View.INVISIBLE);
        greenImgIV.setVisibility(View.INVISIBLE);
        orangeImgIV.setVisibility(View.INVISIBLE);
        if (colorImg == BLUE) {
            blueImgIV.setVisibility(View.VISIBLE);
        } else if (colorImg == GREEN) {
            greenImgIV.setVisibility(View.VISIBLE);
        } else {
            orangeImgIV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 弹出输入信息框
     */
    private void showIntputPop() {
        // Builds a new popup on each call, prefilled with the stored height. The weight and height
        // watchers recompute BMI as either field changes. Submit requires all three fields and
        // uploads them with "0" for muscle, fat, visceral fat, metabolism, water and bone, and
        // with flag "0".
        View view = View.inflate(WeightSuperviseActivity.this, R.layout.popwindow_weight_superviser_intput, null);
        final EditText weightED = (EditText) view.findViewById(R.id.popwindow_weight_intput_weight);
        final EditText heightED = (EditText) view.findViewById(R.id.popwindow_weight_intput_height);
        final TextView bmiED = (TextView) view.findViewById(R.id.popwindow_weight_intput_bmi);
        final TextView success = (TextView) view.findViewById(R.id.popwindow_weight_intput_success);
        TextView cancel = (TextView) view.findViewById(R.id.popwindow_weight_intput_cancel);

        final PopupWindow popInput = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        heightED.setText(users.get(selecotrPosition).bodyheight);
        //使其聚集
        popInput.setFocusable(true);
        // 设置允许在外点击消失
        popInput.setBackgroundDrawable(new BitmapDrawable());//要为popWindow设置一个背景才有效
        popInput.setOutsideTouchable(true);
        //设置背景半透明
        backgroundAlpha(0.5f);
        //关闭事件
        popInput.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Restores the full window opacity that was lowered to 0.5 when the popup opened.
                backgroundAlpha(1f);
            }
        });
        popInput.showAtLocation(view, Gravity.CENTER, 0, 0);
        success.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String weight = weightED.getText().toString();
                String height = heightED.getText().toString();
                String bmi = bmiED.getText().toString();
                // The BMI text can be empty even when both inputs are filled, after an edit that
                // failed to parse; submit is then refused with the toast.
                if (TextUtils.isEmpty(weight) || TextUtils.isEmpty(height) || TextUtils.isEmpty(bmi)) {
                    ToastUtil.toast("请填写完整!");
                } else {
                    upWeightUserData(users.get(selecotrPosition).weightuserid, users.get(selecotrPosition).userid,
                            height, weight, bmi, "0", "0", "0", "0", "0", "0", "0");
                    popInput.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popInput.dismiss();
            }
        });

        weightED.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String weight = editable.toString();
                String height = heightED.getText().toString();
                if (!TextUtils.isEmpty(weight) && !TextUtils.isEmpty(height)) {
                    try {
                        double heightNum = Double.parseDouble(height);
                        double weightNum = Double.parseDouble(weight);
                        // Height is in cm. For example, 70 kg at 175 cm gives 70 / 1.75² = 22.857,
                        // shown as "22.9" by "###.#". A partial entry such as "." clears the BMI.
                        double bmi = weightNum / Math.pow(heightNum / 100, 2);
                        DecimalFormat df = new DecimalFormat("###.#");
                        bmiED.setText(df.format(bmi) + "");
                    } catch (NumberFormatException e) {
                        bmiED.setText("");
                    }
                }
            }
        });

        heightED.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirror of the weight watcher, so editing either field updates the BMI; when
                // either field is empty the BMI text keeps its previous value.
                String weight = weightED.getText().toString();
                String height = editable.toString();
                if (!TextUtils.isEmpty(weight) && !TextUtils.isEmpty(height)) {
                    try {
                        double heightNum = Double.parseDouble(height);
                        double weightNum = Double.parseDouble(weight);
                        double bmi = weightNum / Math.pow(heightNum / 100, 2);
                        DecimalFormat df = new DecimalFormat("###.#");
                        bmiED.setText(df.format(bmi) + "");
                    } catch (NumberFormatException e) {
                        bmiED.setText("");
                    }
                }
            }
        });


    }

    /**
     * Creates the device popup and its DeviceAdapter; onClick re-shows the same popup later. The
     * list fills from scan results through mDeviceAdapter.update, and picking a row starts a
     * connection unless a device is already connected.
     */
    private void showDevicePop() {
        View view = View.inflate(this, R.layout.popwindow_weight_superviser_devices, null);
        mDevicesListView = (ListView) view.findViewById(R.id.pop_weight_superviser_devices_lv);

        mDeviceAdapter = new DeviceAdapter(this, this, R.layout.listitem_weight_blue_device, new ArrayList<ScannedDevice>());
        mDevicesListView.setAdapter(mDeviceAdapter);

        //如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
        WindowManager windowsManager = getWindowManager();

        int height = windowsManager.getDefaultDisplay().getHeight();

        // The popup spans the full width and a quarter of the display height, for example 480
        // pixels on a 1920-pixel display.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, (height) / 4);
        // 设置在外点击收起
        popupWindow.setBackgroundDrawable(new BitmapDrawable());//要为popWindow设置一个背景才有效
        popupWindow.setOutsideTouchable(true);
        //设置背景半透明
        backgroundAlpha(0.7f);
        //关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Dismissing also closes any RFCOMM socket, which makes ConnectedThread's blocking
                // read throw and run its cleanup.
                backgroundAlpha(1f);
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        //设置位置
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        mDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                selectorDevice = position;
                // The dialog is closed by dissmisDialog from parse or from a failed classic
                // connect; it is cancelable so the user can leave a connection that never answers.
                mDialog = ProgressDialog.show(WeightSuperviseActivity.this, "提示", "正在连接设备...");
                mDialog.setCancelable(true);
                mDialog.show();
                // Connects only when nothing is connected and the row still exists. The BLE path
                // registers mGattUpdateReceiver at most once until onPause releases it. It stores
                // the address before binding because onServiceConnected connects to
                // mDeviceAddress, and it binds on the application context.
                if (mDevice == null && mDeviceAdapter.mList.size() > selectorDevice) {
                    if (bluetooth4) {
                        if (receiverReleased) {
                            registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
                            receiverReleased = false;
                        }
                        setmDeviceAddress(mDeviceAdapter.mList.get(selectorDevice).getDevice().getAddress());
                        Intent gattServiceIntent = new Intent(WeightSuperviseActivity.this, BluetoothLeService.class);
                        getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                    } else
                        bindToDevice(mDeviceAdapter.mList.get(selectorDevice).getDevice());
                }
            }
        });
    }


    /**
     * Loads count users from index in the background. On RespCode 1 it replaces users, rebuilds
     * the adapter with the first row selected and requests that user's record; an empty result
     * hides the list and shows the status text instead. Any other code toasts message.
     */
    private void getWeightUserList(final int index, final int count) {
        ServerAsync async = new ServerAsync(this, "正在获取用户列表数据...") {
            WeightSuperviseList weight = new WeightSuperviseList();
            List<WeightUser> list;

            @Override
            protected Integer doInBackground(String... strings) {
                try {
                    // The new list is kept here and replaces users on the UI thread in
                    // onPostExecute, since the UI thread may still be reading the old one.
                    CuncResponse respone = weight.request(index, count);
                    message = respone.errorMsg;
                    list = weight.getUserList(respone.RespBody);
                    // RespCode 1 means success. Any exception is reported as −1, which shows
                    // the exception's text.
                    return respone.RespCode;
                } catch (Exception e) {
                    message = e.getMessage();
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                if (integer == 1) {
                    if (users.size() > 0)
                        users.clear();
                    users = list;
                    // refreshList(0) builds a new adapter over the new list, so the highlight
                    // returns to row 0, matching the record requested next.
                    refreshList(0);
                    if (users.size() > 0) {
                        requestDate(users.get(0).weightuserid, 0, 1);
                        mListView.setVisibility(View.VISIBLE);
                        mListViewStatus.setVisibility(View.GONE);
                    } else {
                        mListView.setVisibility(View.GONE);
                        mListViewStatus.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtil.toast(message);
                }
            }
        };
        async.execute("");
    }

    /**
     * Fetches count records for weightuserid from startIndex in the background into
     * userDetailEntity. On success onPostExecute copies the texts into the views, then grades each
     * metric by reading those views back, so the icons follow what is displayed. Any other outcome
     * toasts message and resets the views through clearDatas.
     */
    private void requestDate(final int weightuserid, final int startIndex, final int count) {
        ServerAsync async = new ServerAsync(this, "正在获取数据...") {
            WeightUserDetail detail = new WeightUserDetail();

            @Override
            protected Integer doInBackground(String... strings) {
                try {
                    CuncResponse response = detail.request(weightuserid, startIndex, count);
                    message = response.errorMsg;
                    userDetailEntity = detail.getWeightUserDetail(response.RespBody);
                    return response.RespCode;
                } catch (Exception e) {
                    // An exception returns −1 without updating message, so the failure toast shows
                    // whatever text an earlier task left there.
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                // integer == 1 is tested first, so userDetailEntity is read only after a
                // successful request assigned it; a missing bmi or weightuserid counts as failure.
                if (integer == 1 && userDetailEntity.bmi != null && userDetailEntity.weightuserid != null) {
                    balancetextTv.setText(userDetailEntity.balancetext);
                    doctortextTv.setText(userDetailEntity.doctortext);
                    visceralfattextTv.setText(userDetailEntity.visceralfattext);
                    scoreTv.setText(userDetailEntity.score);
                    scoretextTv.setText(userDetailEntity.scoretext);
                    testtextTv.setText(userDetailEntity.testtext);
                    tiZhong.setText(userDetailEntity.weight);
                    zhiFangLv.setText(userDetailEntity.fat);
                    jiRouLv.setText(userDetailEntity.muscle);
                    neiZangZhiFang.setText(userDetailEntity.visceralfat);
                    jiChuDaiXie.setText(userDetailEntity.basalmetabolism);
                    shuiFen.setText(userDetailEntity.water);
                    // Bone text "∞" becomes "0" so that the Double.parseDouble calls in the bone
                    // grading below and in onClick can read it.
                    if (userDetailEntity.bone.equals("∞"))
                        guLiang.setText("0");
                    else
                        guLiang.setText(userDetailEntity.bone);
                    // bmiNum shows the double's own string, so "23" from the server appears as
                    // "23.0"; onClick parses this text again for the weight and metabolism
                    // grading.
                    double bmi = Double.parseDouble(userDetailEntity.bmi);
                    bmiNum.setText(bmi + "");

                    imgPianShou.setVisibility(View.INVISIBLE);
                    imgBiaoZhun.setVisibility(View.INVISIBLE);
                    imgFeiPang.setVisibility(View.INVISIBLE);
                    imgZhongDu.setVisibility(View.INVISIBLE);
                    // BMI bands are below 18.5, 18.5 to under 24, 24 to under 28, and 28 and up;
                    // each shows one marker and one weight icon. BMI 23.0 shows the second marker
                    // and ico_normal.
                    if (bmi < 18.5) {
                        imgPianShou.setVisibility(View.VISIBLE);
                        imgWeight.setBackgroundResource(R.drawable.ico_low);
                    } else if (bmi >= 18.5 && bmi < 24) {
                        imgBiaoZhun.setVisibility(View.VISIBLE);
                        imgWeight.setBackgroundResource(R.drawable.ico_normal);
                    } else if (bmi >= 24 && bmi < 28) {
                        imgFeiPang.setVisibility(View.VISIBLE);
                        imgWeight.setBackgroundResource(R.drawable.ico_high);
                    } else if (bmi >= 28) {
                        imgZhongDu.setVisibility(View.VISIBLE);
                        imgWeight.setBackgroundResource(R.drawable.ico_dad);
                    }
                    //计算出年龄
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                    // Age for the fat grading, computed as in onClick.
                    int age1 = 0;
                    try {
                        Date date = format1.parse(users.get(selecotrPosition).birthday);
                        Date dateNow = new Date();
                        age1 = dateNow.getYear() - date.getYear();
                    } catch (Exception e) {

                    }
                    // Fat icons use the same sex and age bands as the fat panel in onClick, with
                    // ico_low, ico_normal and ico_high in place of blue, green and orange. There
                    // is no "0" check here, so a zero fat text grades as low.
                    String fat = zhiFangLv.getText().toString();
                    if (!isEmpty(fat)) {
                        if (users.get(selecotrPosition).sex.endsWith("1")) {
                            if (age1 <= 39) {
                                if (Double.parseDouble(fat) <= 10)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(fat) >= 17)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_normal);
                            } else if (age1 > 60) {
                                if (Double.parseDouble(fat) <= 13)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(fat) >= 20)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_normal);
                            } else {
                                if (Double.parseDouble(fat) <= 11)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(fat) >= 18)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_normal);
                            }
                        } else {
                            if (age1 <= 39) {
                                if (Double.parseDouble(fat) <= 20)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(fat) >= 28)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_normal);
                            } else if (age1 > 60) {
                                if (Double.parseDouble(fat) <= 22)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(fat) >= 30)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_normal);
                            } else {
                                if (Double.parseDouble(fat) <= 21)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(fat) >= 29)
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgZhiFang.setBackgroundResource(R.drawable.ico_normal);
                            }
                        }
                    }

                    // Muscle icons follow the same height bands and strict limits as the muscle
                    // panel.
                    String bodyHeight = users.get(selecotrPosition).bodyheight;
                    String muscle = jiRouLv.getText().toString();
                    if (!isEmpty(bodyHeight) && !isEmpty(muscle)) {
                        // 肌肉率

                        if (users.get(selecotrPosition).sex.endsWith("1")) {
                            if (Double.parseDouble(bodyHeight) < 160) {
                                if (Double.parseDouble(muscle) < 38.5)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(muscle) > 46.5)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgJiRou.setBackgroundResource(R.drawable.ico_normal);
                            } else if (Double.parseDouble(bodyHeight) > 170) {
                                if (Double.parseDouble(muscle) < 49.4)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(muscle) > 59.4)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgJiRou.setBackgroundResource(R.drawable.ico_normal);
                            } else {
                                if (Double.parseDouble(muscle) < 44)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(muscle) > 52.4)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgJiRou.setBackgroundResource(R.drawable.ico_normal);
                            }
                        } else {
                            if (Double.parseDouble(bodyHeight) < 150) {
                                if (Double.parseDouble(muscle) < 29.1)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(muscle) > 34.7)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgJiRou.setBackgroundResource(R.drawable.ico_normal);
                            } else if (Double.parseDouble(bodyHeight) > 160) {
                                if (Double.parseDouble(muscle) < 36.5)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(muscle) > 42.5)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgJiRou.setBackgroundResource(R.drawable.ico_normal);
                            } else {
                                if (Double.parseDouble(muscle) < 32.9)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(muscle) > 37.5)
                                    imgJiRou.setBackgroundResource(R.drawable.ico_high);
                                else
                                    imgJiRou.setBackgroundResource(R.drawable.ico_normal);
                            }
                        }
                    }
                    // Visceral icons follow the panel's labels rather than low, normal and high: 1
                    // to 9 gets ico_normal, 10 to 15 ico_high, and anything else, including 0,
                    // ico_dad.
                    String neizang = neiZangZhiFang.getText().toString();
                    //4 内脏脂肪
                    if (!isEmpty(neizang)) {
                        if (Double.parseDouble(neizang) >= 1 && Double.parseDouble(neizang) <= 9)
                            imgNeiZang.setBackgroundResource(R.drawable.ico_normal);
                        else if (Double.parseDouble(neizang) >= 10 && Double.parseDouble(neizang) <= 15)
                            imgNeiZang.setBackgroundResource(R.drawable.ico_high);
                        else
                            imgNeiZang.setBackgroundResource(R.drawable.ico_dad);
                    }
                    //计算出年龄
                    SimpleDateFormat format11 = new SimpleDateFormat("yyyy-MM-dd");
                    int age11 = 0;
                    try {
                        Date date = format11.parse(users.get(selecotrPosition).birthday);
                        Date dateNow = new Date();
                        age11 = dateNow.getYear() - date.getYear();
                    } catch (Exception e) {

                    }

                    // 5  基础代谢
                    String kcal = jiChuDaiXie.getText().toString();
                    // Metabolism uses the same newhot formula and 50-point band as onClick,
                    // reading BMI back from bmiNum; a "0" text is left ungraded.
                    if (!isEmpty(kcal) && !kcal.equals("0")) {
                        String bmi1 = bmiNum.getText().toString();
                        String bodyHeight1 = users.get(selecotrPosition).bodyheight;
                        double newhot = 0;
                        if (users.get(selecotrPosition).sex.endsWith("1")) {//男
                            newhot = 67 + 13.73 * Double.parseDouble(bmi1) + 5 * Double.parseDouble(bodyHeight1) - 6.9 * age11;
                        } else {
                            newhot = 661 + 9.6 * Double.parseDouble(bmi1) + 1.72 * Double.parseDouble(bodyHeight1) - 4.7 * age11;
                        }
                        int int_kcal = (int) (Double.parseDouble(kcal) - newhot);
                        if (int_kcal > 50)
                            imgJiChu.setBackgroundResource(R.drawable.ico_high);
                        else if (int_kcal <= 50 && int_kcal >= 0)
                            imgJiChu.setBackgroundResource(R.drawable.ico_normal);
                        else
                            imgJiChu.setBackgroundResource(R.drawable.ico_low);
                    }
                    // 6水分
                    String shuifen = shuiFen.getText().toString();
                    // Water icons use the same sex-dependent 55 to 65 and 45 to 60 ranges as the
                    // water panel.
                    if (!isEmpty(shuifen)) {
                        if (users.get(selecotrPosition).sex.endsWith("1")) {
                            if (Double.parseDouble(shuifen) < 55)
                                imgWater.setBackgroundResource(R.drawable.ico_low);
                            else if (Double.parseDouble(shuifen) > 65)
                                imgWater.setBackgroundResource(R.drawable.ico_high);
                            else
                                imgWater.setBackgroundResource(R.drawable.ico_normal);
                        } else {
                            if (Double.parseDouble(shuifen) < 45)
                                imgWater.setBackgroundResource(R.drawable.ico_low);
                            else if (Double.parseDouble(shuifen) > 60)
                                imgWater.setBackgroundResource(R.drawable.ico_high);
                            else
                                imgWater.setBackgroundResource(R.drawable.ico_normal);
                        }
                    }

                    // 骨量
                    //3 骨量 和体重计算
                    String tizhong = tiZhong.getText().toString();
                    // Bone icons follow the weight bands of the bone panel; guLiang is parsed in
                    // every comparison, which is why "∞" was replaced above.
                    if (!isEmpty(tizhong)) {
                        if (users.get(selecotrPosition).sex.endsWith("1")) {
                            if (Double.parseDouble(tizhong) < 60) {
                                if (Double.parseDouble(guLiang.getText().toString()) < 2)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 2 && Double.parseDouble(guLiang.getText().toString()) <= 3)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_normal);
                                else
                                    imgGuliang.setBackgroundResource(R.drawable.ico_high);
                            } else if (Double.parseDouble(tizhong) >= 60 && Double.parseDouble(tizhong) < 75) {
                                if (Double.parseDouble(guLiang.getText().toString()) < 2.4)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 2.4 && Double.parseDouble(guLiang.getText().toString()) < 3.4)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_normal);
                                else
                                    imgGuliang.setBackgroundResource(R.drawable.ico_high);
                            } else if (Double.parseDouble(tizhong) >= 75) {
                                if (Double.parseDouble(guLiang.getText().toString()) < 2.7)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 2.7 && Double.parseDouble(guLiang.getText().toString()) < 3.7)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_normal);
                                else
                                    imgGuliang.setBackgroundResource(R.drawable.ico_high);
                            }

                        } else {
                            if (Double.parseDouble(tizhong) < 45) {
                                if (Double.parseDouble(guLiang.getText().toString()) < 1.5)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 1.5 && Double.parseDouble(guLiang.getText().toString()) <= 2.1)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_normal);
                                else
                                    imgGuliang.setBackgroundResource(R.drawable.ico_high);
                            } else if (Double.parseDouble(tizhong) >= 45 && Double.parseDouble(tizhong) <= 60) {
                                if (Double.parseDouble(guLiang.getText().toString()) < 1.9)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 1.9 && Double.parseDouble(guLiang.getText().toString()) <= 2.5)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_normal);
                                else
                                    imgGuliang.setBackgroundResource(R.drawable.ico_high);
                            } else if (Double.parseDouble(tizhong) > 60) {
                                if (Double.parseDouble(guLiang.getText().toString()) < 2.2)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_low);
                                else if (Double.parseDouble(guLiang.getText().toString()) >= 2.2 && Double.parseDouble(guLiang.getText().toString()) <= 2.8)
                                    imgGuliang.setBackgroundResource(R.drawable.ico_normal);
                                else
                                    imgGuliang.setBackgroundResource(R.drawable.ico_high);
                            }
                        }
                    }
                } else {
                    // Failure or an incomplete record toasts message and clears the views, so a
                    // user with no record shows zeros and placeholder icons.
                    ToastUtil.toast(message);
                    clearDatas();
                }
            }
        };

        async.execute("");
    }

    private void refreshList(int position) {
        // A new adapter is built on each call, so it always wraps the current users list object,
        // which getWeightUserList replaces.
        adapter = new WeightUserAdapter(this, users, position);
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads up to 300 users from index 0 on every resume. The singleton is fetched with
        // mHandler only when initData found BLE usable.
        getWeightUserList(0, 300);
        selecotrPosition = 0;
        if (bleflag)
            singleton = BlueSingleton.getInstance(mHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refusing to turn Bluetooth on (REQUEST_ENABLE_BT_CLICK) closes the screen. All other
        // results go to the base class.
        if (requestCode == REQUEST_ENABLE_BT_CLICK && resultCode == RESULT_CANCELED) {
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private PopupWindow popupWindow;
    private ListView mDevicesListView;

    @Override
    public void onBackPressed() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else
            super.onBackPressed();

    }

    /**
     * Dims the activity window behind a popup. The popups pass 0.5 or 0.7 when shown and 1 when
     * dismissed.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    @Override
    public boolean showAssist(Bundle args) {
        return super.showAssist(args);
    }


    private static final int REQUEST_ENABLE_BT_CLICK = 31;

    /**
     * Static, so it is shared by every instance of this activity; it is true while
     * mGattUpdateReceiver is not registered. The device-pick handler registers the receiver and
     * clears the flag, and onPause unregisters it and sets the flag.
     */
    private static boolean receiverReleased = true;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set to 0 when the GATT connection drops and to 2 when services are discovered.
     */
    private int mStatus;
    /**
     * Blocks a second startScan until stopScan clears it.
     */
    private boolean mIsScanning;
    /**
     * Address for the BLE connection. It is set before the service is bound and read in
     * onServiceConnected and on service discovery.
     */
    private String mDeviceAddress;
    /**
     * True only when initData found API 18 or higher and the BLE feature; it gates the enable
     * request and the singleton.
     */
    private boolean bleflag;
    /**
     * Connected scale, or null. It is copied into mDeviceAdapter.mDevice for the list, and null is
     * the condition for starting a new connection from the popup.
     */
    private BluetoothDevice mDevice;
    /**
     * Scan helper obtained in onResume with mHandler; it also holds the BLE connected flag read by
     * the GATT receiver.
     */
    private BlueSingleton singleton;
    private DeviceAdapter mDeviceAdapter;
    /**
     * Adapter used for scanning, set in init; mBluetoothAdapter, set in initData, serves the
     * enable request and getRemoteDevice.
     */
    private BluetoothAdapter mBTAdapter;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Formats each byte as two uppercase hex digits followed by a space, padding single digits
     * with 0: {0xFE, 0x01} gives "FE 01 ". Returns null for null or empty input.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    @Override
    public void onLeScan(final BluetoothDevice newDeivce, final int newRssi, final byte[] newScanRecord) {
        //  注意，newDeivce.getName() 有可能取到的是null，因为有些设备上没有设置名字
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String searchString = sendContent;
                searchString = searchString.trim().replace(":", "");
                String deviceMac = newDeivce.getAddress().replace(":", "");
                if (searchString == null || searchString.length() == 0
                        || deviceMac.equals(searchString)) {
                    if (newDeivce.getName() != null
                            && newDeivce.getName().toLowerCase().contains("scale")) {
                        mDeviceAdapter.update(newDeivce, newRssi, newScanRecord);
                    }

                }
            }
        });
    }

    /*---------------------------蓝牙-------------------------------*/

    @SuppressLint("NewApi")
    private void init() {

        // 适配器
        if (!BleUtil.isBLESupported(this)) {
            ToastUtil.toast("不支持此设备");
            finish();
        } else {
            // The adapter from BluetoothManager replaces the default one when a manager is
            // available.
            mBTAdapter = BluetoothAdapter.getDefaultAdapter();

            BluetoothManager manager = BleUtil.getManager(this);
            if (manager != null) {
                mBTAdapter = manager.getAdapter();
            }

            if (mBTAdapter == null) {
                ToastUtil.toast("不支持此设备");
                finish();

            } else {
                // With bluetooth4 true, stopScan only resets the scan flags and the progress
                // indicator.
                stopScan();
            }
        }
    }


    private BluetoothSocket socket;           //——这个socket 指向所绑定的服务端

    /**
     * Opens an RFCOMM socket to device using the serial-port UUID. Once connect() returns, it
     * records device as mDevice, replaces any ConnectedThread with one reading the new socket, and
     * writes the setup frame through autoWriteData. Both bond states run the same steps and differ
     * only in the failure dialog's title. Any exception closes the socket, clears mDevice,
     * dismisses the progress dialog and shows that dialog.
     */
    public void bindToDevice(BluetoothDevice device) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

            try {
                UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                // An earlier socket is closed first so only one RFCOMM connection is held at a
                // time.
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                socket = device.createRfcommSocketToServiceRecord(sppUuid);
                // connect() blocks until the link is up or fails with an exception, which the
                // catch below handles.
                socket.connect();

                mDevice = device;
                mDeviceAdapter.mDevice = mDevice;
                mDeviceAdapter.notifyDataSetChanged();
                // cancel() closes the previous thread's socket, ending its read loop before the
                // new reader starts.
                if (mConnectedThread != null) {
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                mConnectedThread = new ConnectedThread(socket, "");
                mConnectedThread.start();
                autoWriteData();

            } catch (Exception e) {
                try {
                    socket.close();
                } catch (IOException exception) {
                }
                socket = null;
                mDevice = null;
                mDeviceAdapter.mDevice = mDevice;
                mDeviceAdapter.notifyDataSetChanged();

                dissmisDialog();
                new AlertDialog.Builder(this).setTitle("连接不成功").setNegativeButton("确认", null).show();
            }
        } else {
            try {
                UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                socket = device.createRfcommSocketToServiceRecord(sppUuid);
                socket.connect();
                mDevice = device;
                mDeviceAdapter.mDevice = mDevice;
                mDeviceAdapter.notifyDataSetChanged();
                if (mConnectedThread != null) {
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                mConnectedThread = new ConnectedThread(socket, "");

                mConnectedThread.start();
                autoWriteData();

            } catch (Exception e) {
                try {
                    socket.close();
                } catch (IOException exception) {
                }
                socket = null;
                mDevice = null;
                mDeviceAdapter.mDevice = mDevice;
                mDeviceAdapter.notifyDataSetChanged();

                dissmisDialog();
                new AlertDialog.Builder(this).setTitle("配对不成功").setNegativeButton("确认", null).show();
            }
        }
    }


    /**
     * Looks up a public setPin(byte[]) method on btClass by reflection and invokes it on device
     * with the PIN's bytes in the default charset, returning its Boolean result. getMethod throws
     * NoSuchMethodException when no such method exists.
     */
    public static boolean autoBond(Class btClass, BluetoothDevice device, String strPin)
            throws Exception {
        Method autoBondMethod = btClass.getMethod("setPin", new Class[]{byte[].class});
        return (Boolean) autoBondMethod.invoke(device, new Object[]{strPin.getBytes()});
    }

    /**
     * Same reflective call for a no-argument createBond method; the cast fails if the method
     * returns anything other than a Boolean.
     */
    public static boolean createBond(Class btClass, BluetoothDevice device) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(device);
    }


    /**
     * BLE scans report through onLeScan; classic discovery reports through ActionFoundReceiver,
     * registered here for ACTION_FOUND. mIsScanning prevents a second start until stopScan runs.
     */
    private void startScan() {
        if (mBTAdapter == null || mIsScanning) {
            return;
        }

        if (bluetooth4) {
            mBTAdapter.startLeScan(this);
            System.out.println("IIIIIIIIIIIIIIIII");
        } else {
            registerReceiver(ActionFoundReceiver, new IntentFilter(
                    BluetoothDevice.ACTION_FOUND));
            mBTAdapter.startDiscovery();
        }
        mIsScanning = true;
        setProgressBarIndeterminateVisibility(true);

    }


    /**
     * On the classic path this cancels discovery and binds the first listed device; on the BLE
     * path only the flags and the progress indicator are reset.
     */
    private void stopScan() {
        if (mBTAdapter != null) {
            if (!bluetooth4) {
                mBTAdapter.cancelDiscovery();
                if (mDeviceAdapter.mList.size() > 0) {
                    bindToDevice(mDeviceAdapter.mList.get(0).getDevice());
                }
            }
        }

        mIsScanning = false;
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Chooses the transport: true uses BLE through BluetoothLeService, false uses classic
     * discovery and an RFCOMM socket. Nothing in this class assigns it after its declaration.
     */
    private boolean bluetooth4 = true;

    private BluetoothGattCharacteristic writeCharacter = null;

    /**
     * Reads from an RFCOMM socket until a read fails, turning each read into lowercase hex and
     * handing it to parse on the UI thread. write sends raw bytes, and cancel closes the socket to
     * end the loop.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // A failure to open either stream leaves that field null, which run and write check
            // before each use.
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            try {
                while (true) {
                    if (mmInStream != null) {
                        // read blocks until bytes arrive and returns how many were read; whatever
                        // one read returns is treated as one frame.
                        bytes = mmInStream.read(buffer);
                        StringBuilder stringBuilder = new StringBuilder("");
                        // Each byte becomes two lowercase hex digits, so 0x0A gives "0a" and 0xCF
                        // gives "cf"; the lowercase startsWith checks below rely on this.
                        for (int i = 0; i < bytes; i++) {

                            int v = buffer[i] & 0xFF;
                            String hv = Integer.toHexString(v);
                            if (hv.length() < 2) {
                                stringBuilder.append(0);
                            }
                            stringBuilder.append(hv);
                        }

                        final String result = stringBuilder.toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // (now - time) / 1000 is integer division, so a repeated frame
                                // passes only after at least 2000 ms; a gap of 1999 ms gives 1 and
                                // is skipped.
                                long now = System.currentTimeMillis();

                                // 新数据直接解析，相同数据间隔超过一秒才再次解析
                                if (!ret.equals(result)) {
                                    Receive receive = new Receive();
                                    receive.content = result;
                                    receive.date = new Date();
                                    Log.e("-->", "测试指令结果:2 +  " + receive.content);
                                    // Frames starting with fd33 are skipped; the others reach
                                    // parse when they hold at least 32 hex digits or start with
                                    // fd31.
                                    if (!receive.content.startsWith("fd33")) {
                                        if (receive.content.length() >= 32 || receive.content.startsWith("fd31")) {

                                            parse(receive.content);
                                        }
                                    }
                                } else if ((now - time) / 1000 > 1) {
                                    Receive receive = new Receive();
                                    receive.content = result;
                                    receive.date = new Date();
                                    Log.e("-->", "测试指令结果:3" + receive.content);
                                    if (!receive.content.startsWith("fd33")) {
                                        if (receive.content.length() >= 32 || receive.content.startsWith("fd31")) {

                                            parse(receive.content);
                                        }
                                    }
                                }
                                // time and ret are updated after every read, parsed or not, so
                                // repeats arriving less than 2000 ms apart keep restarting the
                                // window.
                                time = now;
                                ret = result;
                            }
                        });

                    }
                }
            } catch (IOException e) {
                // A failed read ends the thread: the streams and this socket are closed, then the
                // UI thread clears mDevice and the shared socket so a new device can be picked.
                try {
                    if (mmInStream != null) {
                        mmInStream.close();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                try {
                    if (mmOutStream != null) {
                        mmOutStream.close();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDevice = null;
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            socket = null;
                        }

                        mDeviceAdapter.mDevice = mDevice;
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Sends buffer unchanged; autoWriteData and sendDate pass it the bytes produced by
         * hexStringToBytes.
         */
        public void write(byte[] buffer) {
            try {
                if (mmOutStream != null) {
                    mmOutStream.write(buffer);
                }
            } catch (IOException e) {
            }
        }

        /**
         * Closing the socket makes a blocked read in run throw, which runs run's cleanup and ends
         * the thread.
         */
        public void cancel() {
            try {

                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reader for the current RFCOMM socket. bindToDevice replaces it, and the writers read it
     * under synchronized(this).
     */
    private ConnectedThread mConnectedThread;

    /**
     * Receives classic discovery results: devices named with "scale" are added with their RSSI
     * (Short.MIN_VALUE when missing) and no scan record. A disconnect of the current device closes
     * the socket and clears mDevice.
     */
    private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;
            short rssi;
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                // searchString is empty, so the address test always passes and only the name
                // filter decides.
                String searchString = "";
                searchString = searchString.trim().replace(":", "");
                String deviceMac = device.getAddress().replace(":", "");

                if (searchString == null || searchString.length() == 0
                        || deviceMac.equals(searchString)) {
                    if (device.getName() != null
                            && device.getName().toLowerCase().contains("scale")) {
                        mDeviceAdapter.update(device, rssi, null);
                        if (mDialog != null && mDialog.isShowing())
                            mDialog.setMessage("连接成功！");
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (mDevice == device) {
                    mDevice = null;
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        socket = null;
                    }

                    mDeviceAdapter.mDevice = mDevice;
                    mDeviceAdapter.notifyDataSetChanged();
                }
            }

        }
    };


    /**
     * Lists result in a dialog; its confirm button sets isShow back to false, which allows parse's
     * success sound and dialog again.
     */
    void showResult(String[] result) {
        new AlertDialog.Builder(this).setTitle("信息").setItems(result, null)
                .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        isShow = false;
                    }
                }).show();
    }

    /**
     * Upper-cases the text, then turns each pair of hex digits into a byte: "FE01B0" gives {0xFE,
     * 0x01, 0xB0}. Halving the length drops an odd last digit, and null or empty text returns
     * null. Callers remove spaces first.
     */
    private byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Writes the setup frame to the connected scale: over BLE into characteristic fff1 found among
     * the service's GATT services, or over the classic link through the reader thread's write. It
     * needs at least one listed device and a built sendContent.
     */
    private void sendDate() {
        if (mDeviceAdapter.getCount() > 0) {
            ScannedDevice item = mDeviceAdapter.getItem(0);
            ConnectedThread r;
            if (item != null) {
                String strData = sendContent.trim().replace(" ", "");
                if (bluetooth4) {
                    if (strData.length() > 0 && mBluetoothLeService != null) {
                        BluetoothGattCharacteristic characteristic = mBluetoothLeService.getCharacteristic(mBluetoothLeService.getSupportedGattServices(), "fff1");
                        if (characteristic != null) {
                            byte[] dataArray = hexStringToBytes(strData);
                            characteristic.setValue(dataArray);
                            mBluetoothLeService.wirteCharacteristic(characteristic);
                        }
                    }
                } else {
                    try {
                        // The thread reference is read under the activity's lock so one consistent
                        // value is used; the write itself happens outside the lock.
                        synchronized (this) {
                            r = mConnectedThread;
                        }
                        if (strData.length() > 0) {
                            byte[] dataArray;
                            dataArray = hexStringToBytes(strData);
                            r.write(dataArray);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Maps an uppercase hex digit to 0–15 by its position in the digit string; hexStringToBytes
     * upper-cases first, so lowercase input also works.
     */
    private byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Shows decoded values with at most one decimal place: 66.6 stays "66.6", 20.0 becomes "20"
     * and 20.04 becomes "20".
     */
    private DecimalFormat dfc = new DecimalFormat("#.#");

    /**
     * Decodes one measurement frame given as lowercase hex with no separators. Callers pass only
     * frames that do not start with "fd33" and that either start with "fd31" or hold at least 32
     * hex characters (16 bytes). A shorter frame other than the failure report carries no
     * measurement and is only dropped, so indexes 0 to 15 are present for the frames decoded.
     */
    private void parse(String content) {
        Log.e("-->", "测试指令结果:" + content);
        // The failure frame is compared without regard to case; it shows the retry dialog and
        // nothing is decoded.
        if (content.compareToIgnoreCase("fd31000000000031") == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WeightSuperviseActivity.this);
            builder.setMessage("连接失败,请重新连接测量");
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
            dissmisDialog();
        } else {
            dissmisDialog();
            if (content.length() < 32) {
                return;
            }
            byte[] data = hexStringToBytes(content);
            // Byte 0 selects the weight scale below. Only the listed header values change it; any
            // other value keeps 0.1.
            int header = data[0] & 0xFF;
            int level = (data[1] >> 4) & 0x0F;
            int lowNibble = data[1] & 0x0F;
            int sex = (data[2] >> 7) & 0x01;
            int age = data[2] & 0x7F;

            // data[3] 未使用，可忽略
            int reserved = data[3] & 0xFF;

            // data[4] 高字节，data[5]低字节
            int weight = ((data[4] << 8) | (data[5] & 0xFF));
            // 体重精度由首字节决定
            float scale = 0.1f;
            // Two-byte values combine a sign-extended high byte with an unsigned low byte: 0x02
            // 0x9A gives 512 + 154 = 666, which with header 0xcf and scale 0.1 is 66.6 kg. A high
            // byte of 0x80 or more gives a negative sum, and the sign flip below turns that into
            // its absolute value.
            if (header == 0xcf) {
                scale = 0.1f;
            } else if (header == 0xce) {
                scale = 0.1f;
            } else if (header == 0xcb) {
                scale = 0.01f;
            } else if (header == 0xca) {
                scale = 0.001f;
            }

            // weight * scale is a float, so 666 * 0.1f is close to but not exactly 66.6; dfc
            // rounds it for display.
            float weightRec = weight * scale;  //体重
            if (weightRec < 0){
                weightRec*=-1;
            }

            //脂肪含量,由于数据传过来的字节为例如10,1,代表实际上值为1.0.因为字节数据只能传0~255,数字太大128往上会变成负数
            int zhifang = ((data[6] << 8) | (data[7] & 0xFF));
            // Fat, muscle and water are carried as tenths: 0x00 0xC8 is 200, shown as "20".
            float zhifangRate = (float) (zhifang * 0.1);  //脂肪含量

            //骨量
            int guge = (data[8] & 0xFF);
            // The bone byte is read as tenths of a kilogram, the unit shown and graded: 28 gives
            // 2.8 kg.
            float gugeRate = (float) (guge * 0.1);   //骨量

            //肌肉率
            int jirou = ((data[9] << 8) | (data[10] & 0xFF));
            float jirouRate = (float) (jirou * 0.1);   //肌肉率

            //内脏脂肪等级
            int neizang = (data[11] & 0xFF);
            // The visceral level is the unsigned byte itself, so 0x0C shows as 12.
            int neizanglevel = neizang * 1;   //内脏脂肪等级
            //水分
            int water = ((data[12] << 8) | (data[13] & 0xFF));
            float waterRate = (float) (water * 0.1);   //水分

            //基础代谢
            int hot = ((data[14] << 8) | (data[15] & 0xFF));

            if (data.length > 16) {
                int extra = (data[16] & 0xFF);
            }
            // Values are shown first, and the upload below reads them back from the views, so the
            // formatted text is what gets uploaded.
            tiZhong.setText(dfc.format(weightRec < 0 ? -weightRec : weightRec));
            zhiFangLv.setText(dfc.format(zhifangRate < 0 ? -zhifangRate : zhifangRate));
            jiRouLv.setText(dfc.format(jirouRate < 0 ? -jirouRate : jirouRate));
            neiZangZhiFang.setText(dfc.format(neizanglevel < 0 ? -neizanglevel : neizanglevel));
            jiChuDaiXie.setText(dfc.format(hot < 0 ? -hot : hot));
            shuiFen.setText(dfc.format(waterRate < 0 ? -waterRate : waterRate));
            guLiang.setText(dfc.format(gugeRate < 0 ? -gugeRate : gugeRate));

            // Weight is parsed back from the formatted text, and the stored height must be numeric
            // in cm or parseDouble throws here.
            double weightKg = Double.parseDouble(tiZhong.getText().toString());
            double heightM = Double.parseDouble(users.get(selecotrPosition).bodyheight) / 100;
            // Here heightM is the height in metres and h * heightM / 100 is the height in m². For
            // example, 66.6 kg at 170 cm gives 66.6 / (170 * 1.7 / 100) = 66.6 / 2.89 = 23.0.
            double bmi = weightKg / (Double.parseDouble(users.get(selecotrPosition).bodyheight) * heightM / 100);
            DecimalFormat df = new DecimalFormat("#.#");
            // Flag is "1" here and "0" from the manual popup. A successful upload reloads the
            // record through requestDate, so the server's values then replace these.
            upWeightUserData(users.get(selecotrPosition).weightuserid, users.get(selecotrPosition).userid, users.get(selecotrPosition).bodyheight, tiZhong.getText().toString(), df.format(bmi) + "",
                    jiRouLv.getText().toString(), zhiFangLv.getText().toString(),
                    neiZangZhiFang.getText().toString(), jiChuDaiXie.getText().toString(), shuiFen.getText().toString(), guLiang.getText().toString(), "1");

            // isShow limits the sound and the confirmation to once; only showResult's button sets
            // it back to false.
            if (!isShow) {
                isShow = true;
                playSound();
                AlertDialog.Builder builder = new AlertDialog.Builder(WeightSuperviseActivity.this);
                builder.setMessage("数据获取成功!");
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            }

        }
    }


    /**
     * Plays the default notification sound as the success cue for a decoded frame.
     */
    private void playSound() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }

    /**
     * Classic-only counterpart of sendDate, called after bindToDevice has connected. On BLE the
     * frame is written instead by the thread started when services are discovered.
     */
    private void autoWriteData() {
        if (mDeviceAdapter.getCount() > 0) {
            ScannedDevice item = mDeviceAdapter.getItem(0);
            ConnectedThread r;
            if (item != null) {
                String strData = sendContent.trim().replace(" ", "");
                if (!bluetooth4) {
                    try {
                        synchronized (this) {
                            r = mConnectedThread;
                        }
                        if (strData.length() > 0) {
                            byte[] dataArray;
                            dataArray = hexStringToBytes(strData);
                            r.write(dataArray);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    //测试指令结果
    private String ret = "";
    /**
     * Last hex frame and its arrival time from ConnectedThread, used to skip repeats; time starts
     * when the activity is created.
     */
    private long time = System.currentTimeMillis();

    // Manages the BLE service lifecycle.
    public final ServiceConnection mServiceConnection = new ServiceConnection() {


        // Runs after the service is bound from the device-pick handler. The service is
        // initialized, the activity finishes on failure, and the service is told to connect to
        // mDeviceAddress. isServiceReg then marks that an unbind is owed, which the disconnect and
        // data branches of mGattUpdateReceiver perform.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            System.out.println("init mBluetoothLeService999999999999999");
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize()) {
                System.out.println("Unable to initialize Bluetooth");
                finish();
            }
            //获取后马上连接服务器
            System.out.println("CCCCCCCCCCCCCC1" + mBluetoothLeService.connect(mDeviceAddress));
            //设置注册标志位
            isServiceReg = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Clearing the reference also stops the BLE writer thread, which breaks out when it
            // finds the service null.
            mBluetoothLeService = null;
            isServiceReg = false;
            System.out.println("onServiceDisconnected!!!!!!!!!!!!!!!!!!!");
        }
    };
    /**
     * Handles messages posted to the handler that the singleton received in onResume; 110 carries
     * a scanned device, its RSSI and its scan record, which go into the device list. Returning
     * false lets the Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // 扫描到设备
                case 110:
                    BluetoothDevice device = msg.getData().getParcelable("device");
                    int rssi = msg.getData().getInt("rssi");
                    byte[] scanRecord = msg.getData().getByteArray("scanRecord");
                    updatemDeviceAdapter(device, rssi, scanRecord);
                    break;


            }
            return false;
        }
    });

    /**
     * Must run before the BLE service is bound, because onServiceConnected connects to this
     * address.
     */
    public void setmDeviceAddress(String address) {
        mDeviceAddress = address;
    }

    /**
     * Requires showDevicePop to have created mDeviceAdapter.
     */
    public void updatemDeviceAdapter(BluetoothDevice newDevice, int rssi, byte[] scanRecord) {
        mDeviceAdapter.update(newDevice, rssi, scanRecord);
    }

    /**
     * True between onServiceConnected and an unbind; it keeps the receiver from unbinding a
     * service that is not bound.
     */
    private boolean isServiceReg = false;

    /**
     * Follows a BLE session through the service's broadcasts. Connected sets the singleton's flag.
     * Services discovered looks up the device and starts a thread that writes the frame and
     * enables notifications. Data available decodes one frame and ends the session, and
     * disconnected resets the state and unbinds. It is registered only between a device pick and
     * onPause.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            System.out.println("action = " + action);
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                singleton.setmConnected(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (singleton.getmConnected()) {
                    singleton.setmConnected(false);
                }
                // mDevice is cleared so the next pick can connect again; the adapter refresh goes
                // through runOnUiThread.
                mStatus = 0;
                mDevice = null;
                System.out.println("!!!!!!!!!!!!!!!");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.mDevice = mDevice;
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });



                if (isServiceReg) {
                    getApplicationContext().unbindService(mServiceConnection);
                    isServiceReg = false;
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                mStatus = 2;

                mDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.mDevice = mDevice;
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });

                System.out.println("ACTION_GATT_SERVICES_DISCOVERED");

                // The writer thread makes at most one pass. While connected and bound, it writes
                // the frame once to fff1, waits 500 ms, enables notifications on fff4 and breaks.
                // If fff1 is not found the frame is not written, but notifications are still
                // enabled.
                final Thread thread = new Thread(new Runnable() {
                    boolean flag = true;
                    @Override
                    public void run() {

                        while (singleton.getmConnected()) {
                            if (mBluetoothLeService == null) {
                                System.out.println("mBluetoothLeService null");
                                break;
                            }

                            final BluetoothGattCharacteristic notifyCharateristic;
                            // sendContent is set by the device button before the popup that starts
                            // any connection, and its spaces are removed here before
                            // hexStringToBytes.
                            String strData = sendContent.trim().replace(" ", "");
                            if (flag) {
                                BluetoothGattCharacteristic characteristic = mBluetoothLeService.getCharacteristic(mBluetoothLeService.getSupportedGattServices(), "fff1");
                                if (characteristic != null &&strData != null) {
                                    byte[] dataArray = hexStringToBytes(strData);
                                    characteristic.setValue(dataArray);
                                    mBluetoothLeService.wirteCharacteristic(characteristic);
                                    flag = false;


                                    System.out.println("FUCK OFF" + characteristic.getProperties());
                                }
                            }



                            try {
                                // The pause separates the write from the notification setup on the
                                // same GATT connection.
                                Thread.sleep(500);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // 写入后开启数据通知
                            notifyCharateristic = mBluetoothLeService.getCharacteristic(mBluetoothLeService.getSupportedGattServices(), "fff4");
                            mBluetoothLeService.setCharacteristicNotification(notifyCharateristic, true);
                         break;
                        }
                    }
                });
                thread.start();
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                System.out.println("RRRRRRRRRRRRRR");
                // Each notification's bytes are hex-encoded the same way as in ConnectedThread and
                // go through the same fd33, fd31 and length filter, but without the repeat check.
                final byte[] value = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                StringBuilder stringBuilder = new StringBuilder("");
                if (value.length > 0) {

                    for (int i = 0; i < value.length; i++) {

                        int v = value[i] & 0xFF;
                        String hv = Integer.toHexString(v);
                        if (hv.length() < 2) {
                            stringBuilder.append(0);
                        }
                        stringBuilder.append(hv);
                    }
                }

                final String result = stringBuilder.toString();
                //接受数据对称显示数据
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                                Receive receive = new Receive();
                                receive.content = result;
                                receive.date = new Date();
                                Log.e("-->", "测试指令结果:4 &&&&   " + receive.content);
                                if (!receive.content.startsWith("fd33")) {
                                    if (receive.content.length() >= 32 || receive.content.startsWith("fd31")) {

                                        parse(receive.content);
                                    }
                                }
                        }
                });
                // One notification ends the session: the connection flag is cleared, mDevice reset
                // and the service unbound, so the next measurement needs a new pick from the
                // popup.
                if (singleton.getmConnected()) {
                    singleton.setmConnected(false);
                }
                mDevice = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.mDevice = mDevice;
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });

                if (isServiceReg) {
                    getApplicationContext().unbindService(mServiceConnection);
                    isServiceReg = false;
                }
            }


        }
    };

    private BluetoothLeService mBluetoothLeService;
    private ProgressDialog mDialog;
    private boolean isShow = false;

    @Override
    protected void onPause() {
        super.onPause();
        if (receiverReleased == false) {
            receiverReleased = true;
            unregisterReceiver(mGattUpdateReceiver);
            System.out.println("release register");
        } else {
            System.out.println("onpause   " + receiverReleased);
        }

    }

    /**
     * Uploads one set of values for the user in the background. Only RespCode 1 counts as success;
     * it toasts and reloads the selected user's record through requestDate. Any other code toasts
     * message, and an exception returns −1 without setting it.
     */
    private void upWeightUserData(final int weightuserid, final int userid, final String height, final String weight, final String bmi, final String muscle, final String fat, final String visceralfat, final String basalmetabolism,
                                  final String water, final String bone, final String flag) {

        ServerAsync async = new ServerAsync(WeightSuperviseActivity.this, "更新数据...") {

            UploadWeightUserData userData = new UploadWeightUserData();

            @Override
            protected Integer doInBackground(String... strings) {
                try {
                    CuncResponse response = userData.request(weightuserid, userid, height,
                            weight, bmi, muscle, fat, visceralfat, basalmetabolism, water, bone, flag);
                    message = response.errorMsg;
                    return response.RespCode;
                } catch (Exception e) {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                if (integer == 1) {
                    ToastUtil.toast("数据更新完成!");
                    requestDate(users.get(selecotrPosition).weightuserid, 0, 1);
                } else {
                    ToastUtil.toast(message);
                }
            }
        };
        async.execute("");
    }

    /**
     * Blank test: null, empty text, or text made only of spaces, tabs, CR and LF counts as empty,
     * so " \n" is empty but " 0" is not; onClick pairs it with a separate "0" check.
     */
    private boolean isEmpty(String input) {
        if (input == null || "".equals(input))
            return true;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing when no progress dialog exists or it is already closed, so parse and the
     * connect failure path can both call it.
     */
    public void dissmisDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }
    public void changeDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.setMessage("连接成功，正在测量中...");
    }
    /**
     * Dismissing also runs the popup's listener, which restores opacity and closes the socket.
     */
    public void dissmisPop() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }
}
