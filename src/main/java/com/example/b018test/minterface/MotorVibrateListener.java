/*
 * Two callbacks, each receiving a raw byte array reply.
 */
package com.example.b018test.minterface;

public interface MotorVibrateListener {
    public void setMotorVibrate(byte []value);
    public void enableAutoSleep(byte []value);
}
