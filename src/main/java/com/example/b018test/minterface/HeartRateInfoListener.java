/*
 * Heart rate callbacks: raw one-day bytes, live int readings and a stop acknowledgement.
 */
package com.example.b018test.minterface;

public interface HeartRateInfoListener {
    public void getOneDayHeartRate(byte[] value);
    public void realTimeHeatrtRate(int value);
    public void stopRealTimeHeatrtRateCallBack();
}
