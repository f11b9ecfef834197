/*
 * Single callback that delivers a clock reply as raw bytes.
 */
package com.example.b018test.minterface;

public interface ClockListener {
    public void getClock(byte[] clock);
}
