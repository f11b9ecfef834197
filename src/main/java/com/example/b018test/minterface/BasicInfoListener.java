/*
 * Callbacks for personal profile data and setting acknowledgements; the profile read reports sex
 * as a boolean and the other fields as ints.
 */
package com.example.b018test.minterface;

public interface BasicInfoListener {
    public void getPersonalInformationCallback(boolean isMen, int age, int height,int weight,int stepLength);
    public void setPersonInfoCallback();
    public void getSleepMode(int mode);
    public void setTimeModeCallBack();
    public void setTimeCallBack();
    public void setDistanceMode();
    public void setLanguageCallBack();
}
