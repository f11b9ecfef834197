/*
 * Callback pair signalling when a wheel's scrolling starts and finishes.
 */
package com.prideren.client.views.wheelview;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    
    void onScrollingFinished(WheelView wheel);
}
