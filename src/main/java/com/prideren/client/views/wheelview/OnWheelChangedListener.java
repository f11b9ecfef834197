/*
 * Callback that receives a wheel with its old and new int values.
 */
package com.prideren.client.views.wheelview;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
