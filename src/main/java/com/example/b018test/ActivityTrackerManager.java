/*
 * Drives a Bluetooth LE wearable through a bound BleService, sending 16-byte command frames and
 * turning the replies into listener and callback calls. The constructor binds the service and
 * registers a local broadcast receiver. Incoming packets reach resloveData, which dispatches on
 * the first byte. Most senders put a command code in byte 0, arguments in the following bytes, and
 * a checksum in byte 15: the low 8 bits of the sum of bytes 0..14. TotalStep, cal and enableHeart
 * are state shared between separate packets or between a request and its reply, and destory must
 * be called to release the binding and the receiver.
 */
package com.example.b018test;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.example.b018test.minterface.ActivityAlarmListener;
import com.example.b018test.minterface.ActivityTrackerManagerCallback;
import com.example.b018test.minterface.BasicInfoListener;
import com.example.b018test.minterface.ClockListener;
import com.example.b018test.minterface.DeviceInfoListener;
import com.example.b018test.minterface.HeartBaseValue;
import com.example.b018test.minterface.HeartRateInfoListener;
import com.example.b018test.minterface.HeartRateSetListener;
import com.example.b018test.minterface.HistoryDataListener;
import com.example.b018test.minterface.MotorVibrateListener;
import com.example.b018test.minterface.SendData;

import java.util.Calendar;

import org.json.JSONArray;

public class ActivityTrackerManager {

    private BleRecevicer bleRecevicer;

    private Context context;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every sender
     * except sendValue writes through it directly, so commands need a bound service.
     */
    private BleService bleService;

    /**
     * Holds an address requested before the binding finished, so onServiceConnected can complete
     * the connection.
     */
    protected String serialNumber;

    private ActivityTrackerManagerCallback activityTrackerManagerCallback;

    private HeartRateSetListener heartRateSetListener;

    private ActivityAlarmListener activityAlarmListener;

    private DeviceInfoListener deviceInfoListener;

    private BasicInfoListener basicInfoListener;

    private HeartRateInfoListener heartRateInfoListener;

    private MotorVibrateListener motorVibrateListener;

    private HistoryDataListener historyDataListener;

    private ClockListener clockListener;

    /**
     * Set by startRealHeartRate on non-zero device types and cleared by stopRealHeartRate; it
     * decides how a 0x19 packet is answered.
     */
    private boolean enableHeart;

    private boolean isStartUpdate;

    private BluetoothAdapter bluetoothAdapter;

    private HeartBaseValue heartBaseValue;

    private JSONArray activityDetailCollection = new JSONArray();

    private JSONArray sleepQualityDetailCollection = new JSONArray();

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The stored address is not cleared, so if the service connects again it reconnects to
            // the same address.
            bleService = ((BleService.LocalBinder) service).getService();
            if (serialNumber != null) {
                bleService.initBluetoothDevice(serialNumber, context);
            }

        }
    };

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Binding is asynchronous, so bleService stays null for a while after this returns. The
     * context is kept and later used to unbind, so destory releases the binding made here.
     */
    public ActivityTrackerManager(Context mcontext, ActivityTrackerManagerCallback callback) {
        BluetoothManager bluetoothManager = (BluetoothManager) mcontext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        activityTrackerManagerCallback = callback;
        this.context = mcontext;
        localBroadcastManager = LocalBroadcastManager.getInstance(mcontext);
        bleRecevicer = new BleRecevicer();
        // The receiver is registered before the bind is requested, so events the service
        // broadcasts as soon as it starts are not missed.
        localBroadcastManager.registerReceiver(bleRecevicer, bleIntentFilter());
        Intent indent = new Intent(mcontext, BleService.class);
        mcontext.bindService(indent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    public void setHeartRateListener(HeartRateSetListener listener) {
        heartRateSetListener = listener;
    }

    public void setActivityAlarmListener(ActivityAlarmListener listener) {
        activityAlarmListener = listener;
    }

    public void setDeviceInfoListener(DeviceInfoListener listener) {
        deviceInfoListener = listener;
    }

    public void setBasicInfoListener(BasicInfoListener listener) {
        basicInfoListener = listener;
    }

    public void setHeartRateInfoListener(HeartRateInfoListener listener) {
        heartRateInfoListener = listener;
    }

    /**
     * Receives the service's in-process broadcasts. The connected callback fires only once
     * notifications are enabled, not at the raw GATT connect, which is ignored.
     */
    public class BleRecevicer extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.jstyle.ble.service.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] value = intent.getByteArrayExtra("com.jstyle.ble.service.EXTRA_DATA");
                resloveData(value);
            } else if ("com.jstyle.ble.service.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("com.jstyle.ble.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                activityTrackerManagerCallback.connectedCallback(false);
            } else if ("com.jstyle.ble.service.ACTION_GATT_ENABLENOTIY".equals(action)) {
                activityTrackerManagerCallback.connectedCallback(true);
            }
        }

    }

    /**
     * SERVICES_DISCOVERED is in the filter, but onReceive has no branch for it, so it has no
     * effect.
     */
    protected IntentFilter bleIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jstyle.ble.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.jstyle.ble.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.jstyle.ble.service.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.jstyle.ble.service.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.jstyle.ble.service.ACTION_GATT_ENABLENOTIY");
        return intentFilter;
    }

    /**
     * Unbinds with the same connection and context used in the constructor, and stops the
     * receiver, after which no further callbacks arrive.
     */
    public void destory() {
        context.unbindService(serviceConnection);
        localBroadcastManager.unregisterReceiver(bleRecevicer);
    }

    /**
     * Holds step and calorie totals from the first 0x07 packet until the second packet of the pair
     * arrives.
     */
    private int TotalStep;

    private float cal;

    int time;

    /**
     * Dispatches on the command code in byte 0. A null packet and codes with no branch, such as
     * 0x4f, are dropped. Multi-byte numbers are big-endian and are rebuilt with getValue,
     * getHighValue and getLowValue.
     */
    private void resloveData(byte[] value) {

        if (value != null) {
            if (value[0] == 1) {
                if (basicInfoListener != null) {
                    basicInfoListener.setTimeCallBack();
                }
            } else if (value[0] == 0x41) {
                // Fields come as BCD bytes. bcdToInt turns 0x24 into 24, the two-digit year
                // the device sent, so the century is added: 0x24 gives 2024.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, 2000 + bcdToInt(value[1]));
                calendar.set(Calendar.MONTH, bcdToInt(value[2]) - 1);
                calendar.set(Calendar.DATE, bcdToInt(value[3]));
                calendar.set(Calendar.HOUR_OF_DAY, bcdToInt(value[4]));
                calendar.set(Calendar.MINUTE, bcdToInt(value[5]));
                calendar.set(Calendar.SECOND, bcdToInt(value[6]));
                activityTrackerManagerCallback.getTimeCallback(calendar);
            } else if (value[0] == 2) {
                if (basicInfoListener != null) {
                    basicInfoListener.setPersonInfoCallback();
                }
            } else if (value[0] == 0x42) {
                if (basicInfoListener != null) {
                    boolean sex;
                    // Only 0x01 counts as true. The four following bytes are read unsigned, in the
                    // order setPersonalInformation writes them.
                    if (value[1] == 0x01) {
                        sex = true;
                    } else {
                        sex = false;
                    }
                    basicInfoListener.getPersonalInformationCallback(sex, getLowValue(value[2]),
                            getLowValue(value[3]), getLowValue(value[4]), getLowValue(value[5]));
                }
            } else if (value[0] == 0x43) {
                if (historyDataListener != null) {
                    historyDataListener.getOneDayHistoryData(value);
                }
            } else if (value[0] == 7) {
                // Total activity data comes as two packets. Sub-packet 0 carries steps and
                // calories, which are stored in fields. Sub-packet 1 carries the date, distance
                // and activity time, and it emits one combined result.
                if (value[1] == 0) {
                    // Three bytes, big-endian: bytes 0x00, 0x27, 0x10 give 0 + 0x27*256 + 0x10 =
                    // 10000 steps.
                    TotalStep = getValue(value[6]) + getHighValue(value[7]) + getLowValue(value[8]);
                    cal = getValue(value[12]) + getHighValue(value[13]) + getLowValue(value[14]);
                } else if (value[1] == 1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, 2000 + bcdToInt(value[3]));
                    calendar.set(Calendar.MONTH, bcdToInt(value[4]) - 1);
                    calendar.set(Calendar.DATE, bcdToInt(value[5]));
                    float dis = (getValue(value[6]) + getHighValue(value[7]) + getLowValue(value[8]));
                    int activityTimeLow = getLowValue(value[10]);
                    int activityTimeHigh = getHighValue(value[9]);
                    if (historyDataListener != null) {
                        // activity time is reported in minutes
                        historyDataListener.getTotalActivityData(calendar, TotalStep,
                                cal / 100f, dis / 100f, Tools.sec2Time((activityTimeLow + activityTimeHigh) * 60));
                        // The reset happens only when a listener exists. Without one, the totals
                        // stay in the fields until the next sub-packet 0 overwrites them.
                        TotalStep = 0;
                        cal = 0f;
                    }

                }
            } else if (value[0] == 0x4b) {
                int mode = 0;
                int target = 0;
                // Mirrors the layout in setTargetSteps. Type 0 has a mode byte and a 4-byte
                // target; other types have a 3-byte target, and mode is reported as 0.
                if (Tools.DeviceType == 0) {
                    mode = getLowValue(value[1]);
                    target = gethValue(value[2]) + getValue(value[3]) + getHighValue(value[4]) + getLowValue(value[5]);
                } else {
                    target = getValue(value[1]) + getHighValue(value[2]) + getLowValue(value[3]);
                }
                activityTrackerManagerCallback.getTargetStepsCallback(mode, target);
            } else if (value[0] == 0x0b) {
                activityTrackerManagerCallback.setTargetStepsCallback();
            } else if (value[0] == 9) {
                int realStep = getValue(value[1]) + getHighValue(value[2]) + getLowValue(value[3]);
                float realCal = getValue(value[7]) + getHighValue(value[8]) + getLowValue(value[9]);
                float realDis = getValue(value[10]) + getHighValue(value[11]) + getLowValue(value[12]);
                int realActivityTime = getHighValue(value[13]) + getLowValue(value[14]);
                // Calories and distance arrive scaled by 100: a raw 12345 is reported as 123.45.
                // Activity time is two bytes, high then low.
                activityTrackerManagerCallback.realTimeMeterModeCallback(realStep, realCal / 100f, realDis / 100f,
                        realActivityTime);
            } else if (value[0] == 0x48) {
                int currentStep = getValue(value[1]) + getHighValue(value[2]) + getLowValue(value[3]);
                int currentCal = getValue(value[7]) + getHighValue(value[8]) + getLowValue(value[9]);
                int currentDis = getValue(value[10]) + getHighValue(value[11]) + getLowValue(value[12]);
                int currentActivityTime = getHighValue(value[13]) + getLowValue(value[14]);
                // Same byte layout as 0x09, but calories use integer division (12345 becomes 123)
                // and distance is passed unscaled.
                activityTrackerManagerCallback.getCurrentActivityInformationCallback(currentStep, currentCal / 100,
                        currentDis, currentActivityTime);
            } else if (value[0] == 0x64) {
                if (heartRateSetListener != null) {
                    // A zero in byte 2 is taken as the acknowledgement of setHeartRange. Otherwise
                    // bytes 2..6 are five zone values read unsigned.
                    if (value[2] == 0) {
                        heartRateSetListener.setHeartRateRangeCallback();
                    } else {
                        int lowHeartRate = getLowValue(value[2]);
                        int level1HeartRate = getLowValue(value[3]);
                        int level2HeartRate = getLowValue(value[4]);
                        int level3HeartRate = getLowValue(value[5]);
                        int highHeartRate = getLowValue(value[6]);
                        int[] heartRate = {lowHeartRate, level1HeartRate, level2HeartRate, level3HeartRate,
                                highHeartRate};
                        heartRateSetListener.getHeartRateRange(heartRate);
                    }
                }
            } else if (value[0] == 0x68) {
                if (heartRateSetListener != null) {
                    // As with 0x64, a zero in byte 2 marks the set acknowledgement and any other
                    // value is the stored maximum.
                    if (value[2] == 0) {
                        heartRateSetListener.setMaxHeartRateCallback();
                    } else {
                        int maxHeartRate = getLowValue(value[2]);
                        heartRateSetListener.getMaxHeartRate(maxHeartRate);
                    }
                }
            } else if (value[0] == 0x6c) {
                if (heartRateSetListener != null) {
                    heartRateSetListener.setStaticHeartRateCallback();
                }
            } else if (value[0] == 0x6d) {
                // The same reading goes to both the static-rate listener and the base-value
                // listener, whichever are set.
                int staticHeartRate = getLowValue(value[1]);
                if (heartRateSetListener != null) {
                    heartRateSetListener.getStaticHeartRate(staticHeartRate);
                }
                if (heartBaseValue != null) {
                    heartBaseValue.getBaseHeartValue(getLowValue(value[1]));
                }
            } else if (value[0] == 0x25) {
                if (activityAlarmListener != null) {
                    activityAlarmListener.setActivityAlarmCallBack();
                }
            } else if (value[0] == 0x26) {
                if (activityAlarmListener != null) {
                    activityAlarmListener.getActivityAlarm(value);
                }
            } else if (value[0] == 0x12) {
                if (deviceInfoListener != null) {
                    deviceInfoListener.setFactoryModeCallBack();
                }
            } else if (value[0] == 0x13) {
                if (deviceInfoListener != null) {
                    deviceInfoListener.getBattery(value);
                }
            } else if (value[0] == 0x22) {
                if (deviceInfoListener != null) {
                    deviceInfoListener.getAddress(value);
                }
            } else if (value[0] == 0x27) {
                if (deviceInfoListener != null) {
                    deviceInfoListener.getVerSion(value);
                }
            } else if (value[0] == 0x2e) {
                if (deviceInfoListener != null) {
                    deviceInfoListener.setMcuModeCallBack();
                }
            } else if (value[0] == 0x3e) {
                if (deviceInfoListener != null) {
                    deviceInfoListener.getName(value);
                }
            } else if (value[0] == 0x3d) {
                if (deviceInfoListener != null) {
                    deviceInfoListener.setNameCallBack();
                }
            } else if (value[0] == 0x0f) {
                if (basicInfoListener != null) {
                    basicInfoListener.setDistanceMode();
                }
            } else if (value[0] == 0x4f) {

            } else if (value[0] == 0x37) {
                if (basicInfoListener != null) {
                    basicInfoListener.setTimeModeCallBack();
                }
            } else if (value[0] == 0x70) {
                if (basicInfoListener != null) {
                    basicInfoListener.setLanguageCallBack();
                }
            } else if (value[0] == 0x24) {
                if (clockListener != null) {
                    clockListener.getClock(value);

                }

            } else if (value[0] == 0x04) {
                if (historyDataListener != null) {
                    historyDataListener.deleteOneDayDataCallback();

                }
            } else if (value[0] == 0x69) {
                if (heartRateInfoListener != null) {
                    heartRateInfoListener.realTimeHeatrtRate(getLowValue(value[1]));
                }
            } else if (value[0] == 0x6a) {
                if (heartRateInfoListener != null) {
                    heartRateInfoListener.stopRealTimeHeatrtRateCallBack();
                }
            } else if (value[0] == 0x6b) {
                if (heartRateInfoListener != null) {
                    heartRateInfoListener.getOneDayHeartRate(value);
                }
            } else if (value[0] == 0x62) {
                if (basicInfoListener != null) {

                    basicInfoListener.getSleepMode(value[1]);
                }
            } else if (value[0] == 0x36) {
                if (motorVibrateListener != null)
                    motorVibrateListener.setMotorVibrate(value);
            } else if (value[0] == 0x6e) {
                if (motorVibrateListener != null)
                    motorVibrateListener.enableAutoSleep(value);
            } else if (value[0] == 0x19) {
                // While real-time heart rate is enabled, each 0x19 packet is answered by writing
                // the SendData real-heart frame. Once stopRealHeartRate has cleared the flag, the
                // packet is reported as a stop instead.
                if (enableHeart) {
                    byte heart[] = SendData.b018PlusRealHeart();
                    bleService.writeValue(heart);
                } else {
                    if (heartRateInfoListener != null) {
                        heartRateInfoListener.stopRealTimeHeatrtRateCallBack();
                    }
                }

            } else if (value[0] == 0x2c) {
                // 0x2c and 0x69 lead to the same real-time heart rate call, and 0x2f and 0x6b to
                // the same one-day call.
                if (heartRateInfoListener != null) {
                    heartRateInfoListener.realTimeHeatrtRate(getLowValue(value[1]));
                }
            } else if (value[0] == 0x2f) {
                if (heartRateInfoListener != null) {
                    heartRateInfoListener.getOneDayHeartRate(value);
                }
            }


        }

    }

    // Decodes a BCD byte into its decimal value
    private int bcdToInt(byte b) {
        // Reads the byte's hex digits as decimal digits: 0x05 gives "5", is padded to "05" and
        // becomes 5, while 0x59 becomes 59.
        String hexString = Integer.toHexString(new Byte(b).intValue());
        if (hexString.length() == 1) {
            hexString = "0" + hexString;
        }
        return Integer.parseInt(hexString);
    }

    public int getLowValue(byte b) {
        // The mask reads the byte unsigned, so 0xB4 gives 180 rather than -76.
        return b & 0xff;
    }

    public int getHighValue(byte b) {
        // Weight of the second-lowest byte in a big-endian number: 0x27 gives 9984.
        return (b & 0xff) * 256;
    }

    public int getValue(byte b) {
        // Weight of the third-lowest byte, 65536.
        return (b & 0xff) * 256 * 256;
    }

    public int gethValue(byte b) {
        // Weight of the highest byte of a 4-byte number, 16777216.
        return (b & 0xff) * 256 * 256 * 256;
    }

    /**
     * Before the binding finishes, the address is only stored for onServiceConnected. Afterwards
     * it goes straight to the service, and the field is left unchanged.
     */
    public void connectToDeviceAddress(String serialNumber) {
        if (bleService == null) {
            this.serialNumber = serialNumber;
        } else {
            bleService.initBluetoothDevice(serialNumber, context);
        }
    }



    public void disconnect() {
        bleService.disconnect();
    }

    /**
     * Inverse of bcdToInt: the decimal digits are parsed as hex, so "15" becomes 0x15. The
     * caller's byte cast keeps the low two digits, so year "2024" gives 0x2024 and then 0x24.
     */
    public static int getBcd(String value) {

        return Integer.parseInt(value, 16);
    }

    public void setTime(Calendar calendar) {
        byte[] value = new byte[16];
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1 below: March is 2 and is sent as 0x03.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        value[0] = 0x01;
        value[1] = (byte) getBcd(year + "");
        value[2] = (byte) getBcd((month + 1) + "");
        value[3] = (byte) getBcd(day + "");
        value[4] = (byte) getBcd(hour + "");
        value[5] = (byte) getBcd(min + "");
        value[6] = (byte) getBcd(second + "");
        // Checksum used by every frame: it sums the signed bytes and keeps the low 8 bits. That
        // equals the unsigned sum mod 256, so 0x01 + 0x24 + 0x03 gives 0x28 before the remaining
        // bytes are added.
        int s = 0;
        for (int i = 0; i < 15; i++) {
            s += value[i];
        }
        value[15] = (byte) s;
        bleService.writeValue(value);

    }

    public void getTime() {

        byte[] value = new byte[16];
        value[0] = 0x41;
        // With all other bytes zero, the checksum equals the command code; the same holds for each
        // one-byte request below.
        value[15] = 0x41;
        bleService.writeValue(value);
    }

    /**
     * Each int is cut to its low byte, so values stay within 0..255. Height 180 is sent as 0xB4,
     * and the 0x42 reply reads it back unsigned as 180.
     */
    public void setPersonalInformation(boolean sex, int age, int height, int weight, int stepLength) {

        byte[] value = new byte[16];
        value[0] = 2;
        value[1] = (byte) (sex ? 1 : 0);
        value[2] = (byte) age;
        value[3] = (byte) height;
        value[4] = (byte) weight;
        value[5] = (byte) stepLength;
        int s = 0;
        for (int i = 0; i < 15; i++) {
            s += value[i];
        }
        value[15] = (byte) s;
        bleService.writeValue(value);

    }

    public void getPersonalInformation() {
        byte[] value = new byte[16];
        value[0] = 0x42;
        value[15] = 0x42;
        bleService.writeValue(value);
    }

    /**
     * Type 0 sends mode plus a 4-byte big-endian target in bytes 1..5. Other types ignore mode and
     * send 3 bytes in 1..3, so 10000 becomes 0x00, 0x27, 0x10.
     */
    public void setTargetSteps(int mode, int target) {

        byte[] value = new byte[16];
        value[0] = 0x0b;
        if (Tools.DeviceType == 0) {
            value[1] = (byte) mode;
            value[2] = (byte) ((target >> 24) & 0xff);
            value[3] = (byte) ((target >> 16) & 0xff);
            value[4] = (byte) ((target >> 8) & 0xff);
            value[5] = (byte) (target & 0xff);
        } else {
            value[1] = (byte) ((target >> 16) & 0xff);
            value[2] = (byte) ((target >> 8) & 0xff);
            value[3] = (byte) (target & 0xff);
        }
        int s = 0;
        for (int i = 0; i < 15; i++) {
            s += value[i];
        }
        value[15] = (byte) s;
        bleService.writeValue(value);

    }

    public void getTargetSteps(int mode) {

        byte[] value = new byte[16];
        value[0] = 0x4b;
        value[1] = (byte) mode;
        // For example, mode 1 gives a checksum of 0x4b + 1 = 0x4c.
        value[15] = (byte) (value[0] + value[1]);
        bleService.writeValue(value);

    }

    public void getCurrentActivityInformation() {
        byte[] value = new byte[16];
        value[0] = 0x48;
        value[15] = 0x48;
        bleService.writeValue(value);
    }

    /**
     * The answer arrives as the two 0x07 sub-packets that resloveData joins into one total.
     */
    public void getTotalActivityData(int day) {
        byte[] value = new byte[16];
        value[0] = 0x07;
        value[1] = (byte) day;
        value[15] = (byte) (value[0] + value[1]);
        bleService.writeValue(value);
    }

    /**
     * The 0x43 reply is handed to the history listener undecoded.
     */
    public void getDetailActivityData(int day) {
        byte[] value = new byte[16];
        value[0] = 0x43;
        value[1] = (byte) (day);
        value[15] = (byte) (value[0] + value[1]);
        bleService.writeValue(value);
    }

    /**
     * While active, the device sends 0x09 packets, decoded into realTimeMeterModeCallback.
     */
    public void startRealTimeMeterMode() {
        byte[] value = new byte[16];
        value[0] = 0x09;
        value[15] = 0x09;
        bleService.writeValue(value);
    }

    public void stopRealTimeMeterMode() {
        byte[] value = new byte[16];
        value[0] = 0x0a;
        value[15] = 0x0a;
        bleService.writeValue(value);
    }

    public void setStaticHeartRate(int value) {
        byte[] date = new byte[16];
        date[0] = 0x6c;
        date[1] = (byte) value;
        // The sum uses the signed byte, but the cast keeps the low 8 bits: 60 gives 0x6c + 0x3c =
        // 0xa8.
        int s = date[0] + date[1];
        date[15] = (byte) s;
        bleService.writeValue(date);
    }

    public void getStaticHeartRate() {
        byte[] value = new byte[16];
        value[0] = 0x6d;
        value[15] = 0x6d;
        bleService.writeValue(value);
    }

    public void setMaxHeartRate(int maxHeartRate) {
        byte[] value = new byte[16];
        value[0] = 0x68;
        // A 1 in byte 1 marks a set. getMaxHeartRate leaves it 0, which asks for the stored value
        // instead.
        value[1] = 0x01;
        value[2] = (byte) maxHeartRate;
        value[15] = (byte) (value[0] + value[1] + value[2]);
        bleService.writeValue(value);
    }

    public void getMaxHeartRate() {
        byte[] value = new byte[16];
        value[0] = 0x68;
        value[15] = 0x68;
        bleService.writeValue(value);
    }

    public void getHeartRange() {
        byte[] value = new byte[16];
        value[0] = 0x64;
        value[15] = value[0];
        bleService.writeValue(value);
    }

    /**
     * Zones fill bytes from 2 upward, so at most 13 fit before the checksum byte. The 0x64 reply
     * carries five zones.
     */
    public void setHeartRange(int[] zones) {
        byte[] value = new byte[16];
        value[0] = 0x64;
        value[1] = 0x01;
        int i;
        for (i = 0; i < zones.length; i++) {
            value[i + 2] = (byte) zones[i];
        }
        for (i = 0; i < 15; i++) {
            // The compound assignment casts back to byte at each step, which leaves the same low 8
            // bits as summing into an int.
            value[15] += value[i];
        }
        bleService.writeValue(value);
    }

    public void getActivityAlarm() {
        byte[] value = new byte[16];
        value[0] = 0x26;
        value[15] = 0x26;
        bleService.writeValue(value);
    }

    /**
     * Needs at least seven entries. The first four are BCD-encoded (30 becomes 0x30), the next two
     * are sent raw, and the last is split low byte first, unlike the big-endian step target:
     * 0x0102 becomes 0x02, 0x01.
     */
    public void setActivityAlarm(int[] activityAlarm) {
        byte[] value = new byte[16];
        value[0] = 0x25;
        value[1] = (byte) (getBcd(activityAlarm[0] + ""));
        value[2] = (byte) (getBcd(activityAlarm[1] + ""));
        value[3] = (byte) (getBcd(activityAlarm[2] + ""));
        value[4] = (byte) (getBcd(activityAlarm[3] + ""));
        value[5] = (byte) (activityAlarm[4]);
        value[6] = (byte) (activityAlarm[5]);
        value[7] = (byte) (activityAlarm[6] & 0xff);
        value[8] = (byte) ((activityAlarm[6] >> 8) & 0xff);
        for (int i = 0; i < 15; i++) {
            value[15] += value[i];
        }
        bleService.writeValue(value);

    }

    public void setFactoryMode() {
        byte[] value = new byte[16];
        value[0] = 0x12;
        value[15] = 0x12;
        bleService.writeValue(value);
    }

    public void getDeviceBattery() {
        byte[] vale = new byte[16];
        vale[0] = 0x13;
        vale[15] = 0x13;
        bleService.writeValue(vale);
    }

    public void getDeviceAddress() {
        byte[] vale = new byte[16];
        vale[0] = 0x22;
        vale[15] = 0x22;
        bleService.writeValue(vale);
    }

    public void getDeviceVersion() {
        byte[] vale = new byte[16];
        vale[0] = 0x27;
        vale[15] = 0x27;
        bleService.writeValue(vale);
    }

    public void setMcuMode() {
        byte[] vale = new byte[16];
        vale[0] = 0x2e;
        vale[15] = 0x2e;
        bleService.writeValue(vale);
    }

    public void getDeviceName() {
        byte[] vale = new byte[16];
        vale[0] = 0x3e;
        vale[15] = 0x3e;
        bleService.writeValue(vale);
    }

    /**
     * Copies exactly 14 bytes from the start of value into bytes 1..14, so value must hold at
     * least 14 bytes; shorter names must be padded by the caller.
     */
    public void setDeviceName(byte[] value) {
        byte[] vale = new byte[16];
        vale[0] = 0x3d;
        int i=0;
        for (i = 0; i < 14; i++) {
            vale[i + 1] = value[i];
        }
        for (i = 0; i < 15; i++) {
            vale[15] += vale[i];
        }
        bleService.writeValue(vale);
    }

    public void setDistanceMode(int unit) {
        byte[] vale = new byte[16];
        vale[0] = 0x0f;
        vale[1] = (byte) unit;
        vale[15] = (byte) (vale[0] + vale[1]);
        bleService.writeValue(vale);
    }

    public void getDistanceMode() {
        byte[] vale = new byte[16];
        vale[0] = 0x4f;
        vale[15] = 0x4f;
        bleService.writeValue(vale);
    }

    public void setTimeMode(int type) {

        byte[] value = new byte[16];
        value[0] = 0x37;
        value[1] = (byte) type;
        value[15] = (byte) (value[0] + value[1]);
        bleService.writeValue(value);
    }

    public void getTimeMode() {
        byte[] vale = new byte[16];
        vale[0] = 0x38;
        vale[15] = 0x38;
        bleService.writeValue(vale);
    }

    public void setLanguage(int language) {

        byte[] value = new byte[16];
        value[0] = 0x70;
        value[1] = (byte) language;
        value[15] = (byte) (value[0] + value[1]);
        bleService.writeValue(value);

    }

    /**
     * The reply, code 0x24, is passed undecoded to the clock listener.
     */
    public void getClock(int type, int value) {
        byte[] date = new byte[16];
        date[0] = 0x24;
        date[1] = (byte) type;
        date[2] = (byte) value;
        date[15] = (byte) (date[0] + date[1] + date[2]);
        bleService.writeValue(date);
    }

    public void deleteOneDayData(int day) {
        byte[] value = new byte[16];
        value[0] = 0x04;
        value[1] = (byte) day;
        value[15] = (byte) (value[0] + value[1]);
        bleService.writeValue(value);
    }

    /**
     * Type 0 builds the 0x6b frame here; other types use the frame from SendData. Either way the
     * result is written, and the array allocated first is replaced.
     */
    public void getOneDayHeartRate(int day) {
        byte[] value=new byte[16];
        if (Tools.DeviceType == 0) {
            value = new byte[16];
            value[0] = 0x6b;
            value[1] = (byte) day;
            value[15] = (byte) (value[0] + value[1]);
        } else {
            value = SendData.getHeartPlusHistory(day);
        }
        bleService.writeValue(value);
    }

    /**
     * Type 0 starts streaming with 0x69. Other types set enableHeart before sending, so the 0x19
     * packets that follow are answered with real-heart requests.
     */
    public void startRealHeartRate() {
        if (Tools.DeviceType == 0) {
            byte[] value = new byte[16];
            value[0] = 0x69;
            value[15] = value[0];
            bleService.writeValue(value);
        } else {
            enableHeart = true;
            bleService.writeValue(SendData.enableHeart(true, Tools.DeviceType));
        }

    }

    public void stopRealHeartRate() {
        // Cleared before either branch, so a 0x19 packet arriving after this reports a stop rather
        // than triggering another request.
        enableHeart = false;
        if (Tools.DeviceType == 0) {
            byte value[] = new byte[16];
            value[0] = 0x6a;
            value[15] = value[0];
            bleService.writeValue(value);
        } else {
            bleService.writeValue(SendData.enableHeart(false, Tools.DeviceType));
        }

    }

    public void enableSleep(int on) {

        byte[] value = new byte[16];
        value[0] = 0x62;
        value[1] = (byte) (on);
        value[15] = (byte) (value[0] + value[1]);
        bleService.writeValue(value);
    }




    /**
     * Sends the caller's bytes as given, without adding a code or checksum, so the array must
     * already be a complete frame.
     */
    public void setClock(byte[] value) {
        bleService.writeValue(value);

    }

    /**
     * content fills bytes 2 onward, so up to 13 characters fit and longer text is cut to 13. Each
     * char keeps only its low 8 bits.
     */
    public void setClockText(int index, String content) {
        byte[] value = new byte[16];
        int i;
        value[0] = 0x23;
        value[1] = (byte) index;
        for (i = 0; i < content.length() && i < 13; i++) {
            char c = content.charAt(i);
            value[i + 2] = (byte) c;
        }
        // Text bytes past the end of content stay zero, so they add nothing to the checksum.
        for (i = 0; i < 15; i++) {
            value[15] += value[i];
        }
        bleService.writeValue(value);
    }

    public void setMotorVibrate(int kind, boolean mainTrue, boolean isOpen, int time) {
        byte[] value = new byte[16];
        value[0] = 0x36;
        value[1] = (byte) kind;
        // Only the upper bound is capped; a 15 is sent as 10, while values below zero pass through
        // as their low byte.
        if (time > 10){
            time=10;
        }
        value[2] = (byte) time;
        value[3] = (byte) (mainTrue ? 1 : 0);
        value[4] = (byte) (isOpen ? 1 : 0);
        // A 1 in byte 5 marks a set. getMotorVibrateInfo sends the same code with 0 there as a
        // query, and both replies arrive as 0x36.
        value[5] = 1;
        for (int i = 0; i < 15; i++) {
            value[15] += value[i];
        }
        bleService.writeValue(value);
    }

    public void getMotorVibrateInfo(int kind) {
        byte[] value = new byte[16];
        value[0] = 0x36;
        value[1] = (byte) kind;
        value[5] = 0;
        for (int i = 0; i < 15; i++) {
            value[15] += value[i];
        }
        bleService.writeValue(value);
    }

    /**
     * Unlike the other senders, this one drops the frame when the service is not yet bound. The
     * bytes are sent unchanged, so the caller supplies the checksum.
     */
    public void sendValue(byte[] value) {
        if (bleService != null) {
            bleService.writeValue(value);
        }

    }

    /**
     * The 0x6e reply is routed to the motor-vibrate listener's enableAutoSleep.
     */
    public void enableAutoSleep(int on) {
        byte[] value = new byte[16];
        value[0] = 0x6e;
        value[1] = (byte) on;
        for (int i = 0; i < 15; i++) {
            value[15] += value[i];
        }
        bleService.writeValue(value);
    }

    public void setMotorVibrateListener(MotorVibrateListener listener) {
        motorVibrateListener = listener;
    }

    public void setHistoryDataListener(HistoryDataListener historyDataListener) {
        this.historyDataListener = historyDataListener;
    }

    public void setClockListener(ClockListener clockListener) {
        this.clockListener = clockListener;
    }

    /**
     * The frame is built by SendData. The base value read back with getBaseHeartValue reaches the
     * HeartBaseValue listener through the 0x6d branch of resloveData.
     */
    public void setBaseHeartValue(int value) {
        byte[] date = SendData.setBaseHeartValue(value);
        bleService.writeValue(date);
    }

    public void getBaseHeartValue() {
        byte[] date = SendData.getBaseHeartValue();
        bleService.writeValue(date);
    }
    public void setBaseHeartValueListener(HeartBaseValue heartBaseValue){
        this.heartBaseValue=heartBaseValue;
    }
}
