/*
 * Tracks the device's orientation sensor and keeps its latest azimuth in mAngle. The constructor
 * looks up the sensor once. Between registerSensorListener and unRegisterSensorListener, the
 * system delivers readings to onSensorChanged. Both calls do nothing on devices without the
 * sensor.
 */
package com.prideren.client.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 方向传感器监听，记录手机当前朝向（角度）；设备没有方向传感器时不做任何事
 */
public class SensorEventHelper implements SensorEventListener {
    private SensorManager mSensorManager;
    /**
     * Null when there is no sensor service or no orientation sensor. The null checks below test
     * only this field, because it can be non-null only when mSensorManager is.
     */
    private Sensor mSensor;
    private float mAngle;//当前朝向

    public SensorEventHelper(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
    }

    /**
     * 注册方向传感器监听
     */
    public void registerSensorListener() {
        if (mSensor == null) {//没有方向传感器
            return;
        }
        // Pair this with unRegisterSensorListener; until then the sensor manager holds this
        // listener and keeps delivering readings.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * 注销方向传感器监听
     */
    public void unRegisterSensorListener() {
        if (mSensor == null) {//没有方向传感器
            return;
        }
        mSensorManager.unregisterListener(this, mSensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // For this sensor type, values[0] is the azimuth in degrees, from 0 to 360.
            mAngle = event.values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
