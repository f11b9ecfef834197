/*
 * Base heart value callbacks: a float read and a set acknowledgement.
 */
package com.example.b018test.minterface;

public interface HeartBaseValue {
    public void getBaseHeartValue(float value);
    public void setBaseHeartValueSuccsseful();
}
