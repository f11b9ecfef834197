/*
 * Lets the user pick a wearable either by a Bluetooth LE scan or, on the GPRS tab, by binding a
 * GPS device ID through a server, and remembers the chosen Bluetooth device under the SPUtil keys
 * "my_device_name" and "my_device". On the Bluetooth path, initData starts a 15-second scan, the
 * scan callback fills the list, and a tap calls connect, which hands the address to
 * MainActivity.manager and saves it. connect also arms a 20-second timeout that disconnects and
 * forgets the device unless removeCallback cancels it first. On the GPRS path, switching tabs
 * calls requestDevice to load the bound list, while the bind button and list taps send flag "1" or
 * "0" and then reload it. The saved preferences drive refreshAddress, and isBooluetooth decides
 * whether a scan may start.
 */
package com.prideren.client.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.adapter.BindWatchAdapter;
import com.prideren.client.adapter.LeDeviceListAdapter;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.DeviceMessage;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.RequestDevice;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.network.UploadDeviceMessage;
import com.prideren.client.utils.SPUtil;
import com.prideren.client.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceScanActivity extends BaseActivity {

    /**
     * Set to the current screen in initData and not reset anywhere in this class.
     */
    public static DeviceScanActivity mInstance;

    /**
     * Last signal strength seen for each scanned device, written by the scan callback on the main
     * thread and given to the list adapter when it is built; a repeat result for the same device
     * overwrites the earlier value.
     */
    private HashMap<BluetoothDevice, Integer> rssiMap = new HashMap<>();

    private ImageView mBack;
    private Handler mHandler;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private ListView mListView;
    private ListView mWatchList;
    private ImageView mBindDevice;
    private LinearLayout mBindDeviceLL;
    private TextView mName, mAddress;
    private List<DeviceMessage> watchDevices;
    private BindWatchAdapter watchAdapter;
    private String message;
    private ProgressDialog mDialog = null;
    private EditText mGps_name; //gps设备名称

    private RadioGroup mSegment;
    private RadioButton mBluetooth;
    private RadioButton mGprs;
    /**
     * True while the Bluetooth tab is selected; initData and onActivityResult start a scan only
     * when it is set, and it starts true so the first initData scans.
     */
    private boolean isBooluetooth = true;


    @Override
    protected void bindListener() {
        mBack.setOnClickListener(this);
        mBindDevice.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the tapped device in the field declared further down; connect itself works
                // on the value passed in.
                device = mLeDeviceListAdapter.getDevice(position);
                if (device == null) return;
                connect(device);
            }
        });
        mSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                // Going back to the Bluetooth tab shows the saved-device row only when an address
                // is stored, and does not start a new scan.
                if (checkedID == mBluetooth.getId()) {
                    String the_address = (String) SPUtil.getParam(DeviceScanActivity.this, "my_device", "");
                    if (!the_address.equals("")) {
                        mBindDeviceLL.setVisibility(View.VISIBLE);
                    } else {
                        mBindDeviceLL.setVisibility(View.GONE);
                    }

                    mBindDevice.setVisibility(View.INVISIBLE);
                    mWatchList.setVisibility(View.GONE);
                    mGps_name.setVisibility(View.GONE);

                    mListView.setVisibility(View.VISIBLE);
                    isBooluetooth = true;
                } else if (checkedID == mGprs.getId()) {
                    // The GPRS tab empties the shown list and then asks the server for the bound
                    // devices again.
                    watchDevices.clear();
                    mBindDeviceLL.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);

                    mBindDevice.setVisibility(View.VISIBLE);
                    mWatchList.setVisibility(View.VISIBLE);
                    mGps_name.setVisibility(View.VISIBLE);

                    isBooluetooth = false;
                    requestDevice();
                }
            }
        });
        mWatchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a bound watch sends its deviceid with flag "0" right away, with no
                // confirmation; a result code of 1 reloads the list.
                uploadUnBindDevice(MyApplication.getContext().getUserID(),
                        watchDevices.get(position).deviceid, "0");

            }
        });
        mBindDeviceLL.setOnClickListener(this);
    }

    /**
     * 上传选中设备的信息, 绑定设备信息
     * flag = 1是绑定
     */
    private void uploadBindDevice(final int userID, final String deviceID, final String flag) {
        // Result code 1 counts as success and a thrown exception becomes -1; message is the
        // activity field shared with the other requests and is set only when a response arrives.
        ServerAsync async = new ServerAsync(this, "正在保存选择的设备信息...") {

            UploadDeviceMessage upload = new UploadDeviceMessage();

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    CuncResponse response = upload.request(userID, deviceID, flag);
                    message = response.errorMsg;
                    return response.RespCode;
                } catch (Exception e) {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // The server message is shown for every result, and on success it is shown again
                // before the bound list is reloaded.
                ToastUtil.toast(message);
                if (integer == 1) {
                    ToastUtil.toast(message);
                    requestDevice();
                }
            }
        };
        async.execute("");

    }

    private void uploadUnBindDevice(final int userID, final String deviceID, final String flag) {
        // Works like uploadBindDevice with a different dialog text; the caller passes flag "0" to
        // unbind.
        ServerAsync async = new ServerAsync(this, "正在解除绑定的设备...") {

            UploadDeviceMessage upload = new UploadDeviceMessage();

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    CuncResponse response = upload.request(userID, deviceID, flag);
                    message = response.errorMsg;
                    return response.RespCode;
                } catch (Exception e) {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                ToastUtil.toast(message);
                if (integer == 1) {
                    requestDevice();
                }
            }
        };
        async.execute("");
    }

    @Override
    protected void bindViews() {
        // initData sets adapters on these lists and refreshAddress writes to these views, so the
        // lookups have to come first.
        mListView = (ListView) findViewById(R.id.listView2);
        mBack = (ImageView) findViewById(R.id.activity_device_scan_back);
        mBluetooth = (RadioButton) findViewById(R.id.btn_bluetooth);
        mGprs = (RadioButton) findViewById(R.id.btn_gps);
        mSegment = (RadioGroup) findViewById(R.id.segment);
        mBindDevice = (ImageView) findViewById(R.id.bangding);
        mWatchList = (ListView) findViewById(R.id.activity_device_scan_watch);
        mGps_name = (EditText) findViewById(R.id.gps_name);
        mBindDeviceLL = (LinearLayout) findViewById(R.id.activity_device_bind_list);
        mName = (TextView) findViewById(R.id.activity_device_scan_name);
        mAddress = (TextView) findViewById(R.id.activity_device_scan_address);

    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_scan);
    }

    @Override
    protected void initData() {
        mInstance = this;
        watchDevices = new ArrayList<>();
        // Created before the feature check so that removeCallback and scanLeDevice have a handler
        // once initData gets past that check.
        mHandler = new Handler();
        // Use this check to determine whether BLE is supported on the device.
        // Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.toast("没有检测到蓝牙模块!");
            finish();
            return;
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) this
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which the next branch handles by
        // closing the screen.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            ToastUtil.toast("该设备不支持蓝牙!");
            finish();
        } else {
            // Request code 1 is matched in onActivityResult. If the user turns down enabling
            // Bluetooth, this screen closes; if Bluetooth is turned on, the scan starts again.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
            // Initializes list view adapter.
            mLeDeviceListAdapter = new LeDeviceListAdapter(this, this, rssiMap);
            mListView.setAdapter(mLeDeviceListAdapter);
            watchAdapter = new BindWatchAdapter(this, watchDevices);
            mWatchList.setAdapter(watchAdapter);
            // The scan starts even while the enable request is still open; onActivityResult starts
            // it again once the user answers.
            if (isBooluetooth) { //当且仅当为蓝牙的时候搜索设备
                ToastUtil.toast("正在搜索周围的蓝牙设备...");
                scanLeDevice(true);
            }
            // Shows whatever device was saved by an earlier connect.
            refreshAddress();
        }
    }

    /**
     * 更新当前连接的设备信息
     */
    private void refreshAddress() {
        // Only the address decides whether the row is shown; a saved address with an empty name
        // shows a blank name.
        String name = (String) SPUtil.getParam(DeviceScanActivity.this, "my_device_name", "");
        String device_str = (String) SPUtil.getParam(DeviceScanActivity.this, "my_device", "");
        if (!TextUtils.isEmpty(device_str)) {
            mBindDeviceLL.setVisibility(View.VISIBLE);
            mName.setText(name);
            mAddress.setText(device_str);
        } else {
            mBindDeviceLL.setVisibility(View.GONE);
            mName.setText("");
            mAddress.setText("");
        }
    }

    /**
     * 请求绑定的设备信息列表
     */
    private void requestDevice() {
        // doInBackground replaces watchDevices with the parsed list; if the request throws, the
        // earlier list stays in place.
        ServerAsync async = new ServerAsync(this, "正在查询已绑定的设备...") {

            RequestDevice device = new RequestDevice();

            @Override
            protected Integer doInBackground(String... params) {
                Integer integer;
                try {
                    CuncResponse response = device
                            .request(MyApplication.getContext().getUserID());
                    watchDevices = device.getDevices(response.RespBody);
                    message = response.errorMsg;
                    integer = response.RespCode;
                } catch (Exception e) {
                    integer = -1;
                }
                return integer;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // The result code is not checked here: whatever is in watchDevices is shown, and
                // an empty list clears the adapter.
                if (watchDevices.size() > 0) {
                    watchAdapter.addDevices(watchDevices);
                } else {
                    watchAdapter.clearDevices();
                }
            }
        };
        async.execute("");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_device_scan_back:
                finish();
                break;
            case R.id.bangding://绑定gps
                // An empty text field is ignored without a message; otherwise the typed text is
                // sent as the device ID with flag "1".
                if (!TextUtils.isEmpty(mGps_name.getText().toString())) {
                    uploadBindDevice(MyApplication.getContext().getUserID(),
                            mGps_name.getText().toString(), "1");
                }
                break;
            case R.id.activity_device_bind_list:
                try {
                    // The saved device is forgotten only if the disconnect call does not throw;
                    // otherwise the failure is toasted and the device stays shown.
                    MainActivity.manager.disconnect();
                    SPUtil.setParam(DeviceScanActivity.this, "my_device_name", "");
                    SPUtil.setParam(DeviceScanActivity.this, "my_device", "");
                    refreshAddress();
                } catch (Exception e) {
                    ToastUtil.toast("解除绑定失败," + e.getMessage());
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1, the Bluetooth enable prompt, is handled: cancel closes the screen,
        // and any other answer restarts the scan if the Bluetooth tab is active.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        } else if (requestCode == 1 && isBooluetooth) {
            scanLeDevice(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Turning the scan on first posts a stop for 15 000 ms later and then starts scanning, so
     * every scan ends by itself; turning it off stops it at once.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, 15 * 1000);

            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            // The scan callback can run off the main thread, so the map and list updates are moved
            // onto the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(device.getName())) {
                        // Only names whose first letter is j, J, k or K are listed; devices with
                        // no name or an empty one are skipped.
                        String the_head = device.getName().substring(0, 1);
                        if (the_head.equals("j") || the_head.equals("J") || the_head.equals("k") || the_head.equals("K")) {
                            rssiMap.put(device, rssi);
                            mLeDeviceListAdapter.addDevice(device);
                            mLeDeviceListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    /**
     * Last device tapped in the scan list.
     */
    private BluetoothDevice device;

    /**
     * Stops the scan, arms the timeout for 20 000 ms from now, and connects 200 ms later, so the
     * timeout fires about 19.8 s after the connect call. On success this method neither dismisses
     * the dialog nor cancels the timeout; dismissDialog and removeCallback are the public ways to
     * do that.
     */
    private void connect(final BluetoothDevice device) {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mHandler.postDelayed(mConnTimeOutRunnable, 20 * 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog is stored in mDialog so the timeout, the failure branch and
                // dismissDialog can close it.
                mDialog = ProgressDialog.show(DeviceScanActivity.this,
                        "提示", "正在绑定连接...");
                mDialog.setCancelable(true);
                mDialog.show();
                try {
                    String address = device.getAddress();
                    MainActivity.manager.connectToDeviceAddress(address);
                    // The name and address are saved right after the connect call returns, before
                    // any connection is confirmed. If the timeout fires, it forgets them again.
                    SPUtil.setParam(DeviceScanActivity.this, "my_device_name", device.getName()); //保存当前连接的bluetooth设备名称
                    SPUtil.setParam(DeviceScanActivity.this, "my_device", device.getAddress()); //保存当前连接的设备
                    // Shows the newly saved device and empties the scan list.
                    refreshView();
                } catch (Exception e) {
                    ToastUtil.toast("请确认连接的是手环吗?");
                    // A connect call that throws cancels the pending timeout, so it will not later
                    // disconnect or clear anything.
                    mHandler.removeCallbacks(mConnTimeOutRunnable);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            }
        }, 200);

    }

    /**
     * Undoes connect: it disconnects, forgets the saved name and address, hides the row, closes
     * the dialog, and starts a new 15-second scan without checking isBooluetooth.
     */
    private Runnable mConnTimeOutRunnable = new Runnable() {

        @Override
        public void run() {
            MainActivity.manager.disconnect();
            SPUtil.setParam(DeviceScanActivity.this, "my_device_name", "");
            SPUtil.setParam(DeviceScanActivity.this, "my_device", "");
            refreshAddress();
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            ToastUtil.toast("连接设备超时,请重试");
            scanLeDevice(true);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the scan also covers a scan still running when the activity closes. The delayed
        // stop posted earlier is not removed by this. Without an adapter no scan was started.
        if (mBluetoothAdapter != null)
            scanLeDevice(false);
        // Keeps a pending timeout from disconnecting and clearing the saved device after the
        // screen has closed.
        removeCallback();
    }

    /**
     * Dismisses a dialog created by connect; it does nothing if no connect has shown one yet.
     */
    public void dismissDialog() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Uses the scan list adapter, which initData creates only when Bluetooth is available.
     */
    public void refreshView() {
        refreshAddress();
        mLeDeviceListAdapter.clear();
        mLeDeviceListAdapter.notifyDataSetChanged();
    }
    public void removeCallback(){
        // The null checks let this run even when initData never reached the point of creating the
        // handler.
        if(mHandler!=null&&mConnTimeOutRunnable!=null){
            mHandler.removeCallbacks(mConnTimeOutRunnable);
        }
    }
}
