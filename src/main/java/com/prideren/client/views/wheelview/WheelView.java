/*
 * A bare View subclass that can only be created from XML layouts, with no drawing or state of its
 * own.
 */
package com.prideren.client.views.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滚轮控件，监听接口以它为参数
 */
public class WheelView extends View {
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
