/*
 * Callbacks for device details as raw byte arrays, plus no-argument acknowledgements for mode and
 * name settings.
 */
package com.example.b018test.minterface;

public interface DeviceInfoListener {
    public void getVerSion(byte[] version);
    public void getBattery(byte[] battery);
    public void getName(byte[] name);
    public void getAddress(byte[] address);
    public void setMcuModeCallBack();
    public void setFactoryModeCallBack();
    public void setNameCallBack();
}
