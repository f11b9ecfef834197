/*
 * Callbacks that report tracker results: connection state, clock, step target and totals;
 * real-time mode passes calories and distance as floats, the totals as ints.
 */
package com.example.b018test.minterface;

import java.util.Calendar;

public interface ActivityTrackerManagerCallback {
    void connectedCallback(boolean connected);
    void getTimeCallback(Calendar calendar);
    void getTargetStepsCallback(int mode,int targetStep);
    void getCurrentActivityInformationCallback(int steps,int calories,int distance,int activityTime);
    void setTargetStepsCallback();
    void realTimeMeterModeCallback(int steps,float calories, float distance,int activityTime);
}
