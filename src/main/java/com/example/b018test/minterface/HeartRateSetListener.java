/*
 * Heart rate setting callbacks: the range as an int array, static and maximum rates as ints, and
 * one acknowledgement per set.
 */
package com.example.b018test.minterface;

public interface HeartRateSetListener {
    public void getHeartRateRange(int []value);
    public void getStaticHeartRate(int value);
    public void getMaxHeartRate(int value);
    public void setHeartRateRangeCallback();
    public void setMaxHeartRateCallback();
    public void setStaticHeartRateCallback();
}
