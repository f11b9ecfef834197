/*
 * Callbacks for an activity alarm: a set acknowledgement and raw reply bytes.
 */
package com.example.b018test.minterface;

public interface ActivityAlarmListener {
    void setActivityAlarmCallBack();
    void getActivityAlarm(byte[] value);
}
