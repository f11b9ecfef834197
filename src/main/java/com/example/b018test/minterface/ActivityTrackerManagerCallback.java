package com.example.b018test.minterface;

import java.util.Calendar;

/**
 * Results of tracker commands, delivered once the device answers each request.
 */
public interface ActivityTrackerManagerCallback {
    void connectedCallback(boolean is);
    void getTimeCallback(Calendar calendar);
    void getTargetStepsCallback(int totalStep,int targetStep);
    void getCurrentActivityInformationCallback(int stopTime,int steps,int calories,int distance);
    void setTargetStepsCallback();
    void realTimeMeterModeCallback(int stopTime,float steps, float calories,int distance);
}
