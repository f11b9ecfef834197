/*
 * A bound service that owns at most one GATT connection and turns GATT callbacks into broadcasts,
 * which receivers pick up with makeGattUpdateIntentFilter. A client binds, calls initialize and
 * then connect. After the services-discovered broadcast, it reads the list with
 * getSupportedGattServices, finds characteristics by short id, enables notifications and writes
 * values. Incoming bytes arrive as ACTION_DATA_AVAILABLE with EXTRA_DATA. The connection is held
 * in a volatile field that each method copies into a local before use, and close or unbinding
 * releases it.
 */
package com.prideren.client.blu.weight.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 
 * 类名称：BluetoothLeService
 * 类描述：   体脂秤的BLE连接服务，GATT事件以广播发出（WeightSuperviseActivity 用 registerReceiver 接收）
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * These action names must match the ones in makeGattUpdateIntentFilter, which adds all four.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /** 收到的数据，byte[] */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /** 开启通知用的描述符 */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    /**
     * Written by connect and close and read by callers and callbacks. volatile makes a new value
     * visible to other threads at once. Each method copies the field into a local, so a close
     * between the null check and the call cannot cause a NullPointerException.
     */
    private volatile BluetoothGatt mBluetoothGatt;

    /**
     * Lets a client in the same process get this service object directly after binding.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 解绑后释放GATT连接
        close();
        return super.onUnbind(intent);
    }

    /**
     * GATT回调：先发"已连接"再查找服务，界面的写入线程依赖这个顺序
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting or disconnecting, are ignored. A disconnect is
            // broadcast whatever the status code is.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // discoverServices returns at once. Its boolean only says that discovery started,
                // and the result arrives in onServicesDiscovered.
                Log.i(TAG, "Connected to GATT server, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure only the log records it, and receivers get no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
            }
        }

        // Android 13 起数据随回调给出
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification from the peripheral becomes one ACTION_DATA_AVAILABLE broadcast
            // carrying the characteristic's current bytes.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, value);
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // Only receivers registered for these actions, for example with
        // makeGattUpdateIntentFilter, get the intent.
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, byte[] value) {
        final Intent intent = new Intent(action);
        // Receivers can always read a byte array, because a null value becomes an empty array of
        // length 0.
        intent.putExtra(EXTRA_DATA, value != null ? value : new byte[0]);
        sendBroadcast(intent);
    }

    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * 初始化蓝牙适配器
     *
     * @return 成功返回true
     */
    public boolean initialize() {
        // The manager is fetched once and kept. The adapter below is fetched again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Null means the device has no Bluetooth support, and connect will then refuse every
        // address.
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * 连接设备，结果由 mGattCallback 异步回报
     *
     * @return 连接已发起返回true
     */
    public boolean connect(final String address) {
        // initialize must have succeeded first. Otherwise the adapter is null and nothing is
        // attempted.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // 之前连接过的设备，直接重连
        if (mBluetoothGatt != null && address.equals(mBluetoothDeviceAddress)) {
            // Reuses the existing GATT object. The boolean only says that the reconnect was
            // started, and the outcome comes through mGattCallback.
            return mBluetoothGatt.connect();
        }
        // Any other earlier connection is released first, so at most one GATT object stays open.
        close();
        try {
            // With autoConnect false, the system tries a direct connection now rather than waiting
            // for the device to appear.
            mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Recorded so that a later connect to the same address takes the reconnect shortcut while
        // mBluetoothGatt is still set.
        mBluetoothDeviceAddress = address;
        return mBluetoothGatt != null;
    }

    /**
     * 用完后释放资源
     */
    public void close() {
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before the old object is closed, so other threads see null rather
        // than a closed connection.
        mBluetoothGatt = null;
        mBluetoothDeviceAddress = null;
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * 写入特征值（值须先由调用者设置）
     */
    public boolean wirteCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The caller must already have stored the value on the characteristic. The method returns
        // false when there is no connection, no characteristic, or the write could not be started.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null) {
            return false;
        }
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * 开启或关闭特征值通知，并写入2902描述符
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null) {
            Log.w(TAG, "BluetoothGatt not initialized or characteristic missing");
            return;
        }
        // This only changes the local setting. The descriptor write below is what tells the
        // peripheral to send notifications.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // If the characteristic has no such descriptor, only the local setting changes.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The write completes asynchronously, and its result is not reported, because
            // mGattCallback does not override onDescriptorWrite.
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * 已发现的服务列表，未连接时为空列表
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            // Returns an empty list rather than null, so callers can loop over the result without
            // a check.
            return new ArrayList<BluetoothGattService>();
        }
        return gatt.getServices();
    }

    /**
     * 按16位短ID（如"fff1"）在服务中查找特征值，找不到返回null
     */
    public BluetoothGattCharacteristic getCharacteristic(List<BluetoothGattService> services, String shortId) {
        if (services == null || shortId == null) {
            return null;
        }
        // Services and characteristics are searched in order, and the first match wins.
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // 0000fff1-0000-1000-8000-00805f9b34fb 中的 fff1
                if (characteristic.getUuid().toString().substring(4, 8).equalsIgnoreCase(shortId)) {
                    return characteristic;
                }
            }
        }
        return null;
    }
}
