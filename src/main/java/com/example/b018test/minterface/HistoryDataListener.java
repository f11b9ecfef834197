/*
 * History callbacks: dated totals with activity time as text, raw one-day data, and a delete
 * acknowledgement.
 */
package com.example.b018test.minterface;

import java.util.Calendar;

public interface HistoryDataListener {
    public void getTotalActivityData(Calendar calendar,int step,float calories,float distance,String activityTime);
    public void getOneDayHistoryData(byte[] data);
    public void deleteOneDayDataCallback();
}
