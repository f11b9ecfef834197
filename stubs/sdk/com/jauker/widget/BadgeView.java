// Stand-in for the BadgeView library class com.jauker.widget.BadgeView, written from this app's
// callers, with only the members the app calls (constructor, setTargetView, setBadgeGravity,
// setBadgeMargin; setText is TextView's). A small white-on-red count laid over a target view.
package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int padH = dpToPx(5);
        int padV = dpToPx(1);
        setPadding(padH, padV, padH, padV);
        setMinWidth(dpToPx(18));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dpToPx(9));
        setBackground(background);
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP));
        updateVisibility(getText());
    }

    /**
     * Also hides the badge (GONE) while the text is empty or "0", and shows it otherwise.
     * ProfileFragment creates the badge before its message count arrives and sets "0" when the
     * count request fails; both mean "no badge".
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        updateVisibility(text);
    }

    private void updateVisibility(CharSequence text) {
        String s = text == null ? "" : text.toString().trim();
        setVisibility(s.length() == 0 || "0".equals(s) ? View.GONE : View.VISIBLE);
    }

    /**
     * Lays the badge over target. If target's parent is a FrameLayout the badge is added to it;
     * otherwise target is replaced in its parent, at the same index and with the same layout
     * params, by a FrameLayout holding target (filling it) and the badge. The badge first leaves
     * any earlier parent. A null target or one with no ViewGroup parent leaves the badge detached.
     */
    public void setTargetView(View target) {
        ViewParent oldParent = getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(this);
        }
        if (target == null) {
            return;
        }
        ViewParent parent = target.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).addView(this, frameParams());
        } else if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            group.removeView(target);
            FrameLayout container = new FrameLayout(getContext());
            if (targetParams != null) {
                group.addView(container, index, targetParams);
            } else {
                group.addView(container, index);
            }
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, frameParams());
        }
    }

    /** Sets the badge's FrameLayout.LayoutParams gravity (e.g. Gravity.RIGHT | Gravity.TOP). */
    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams params = frameParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /** Sets the badge's margins, given in dp. */
    public void setBadgeMargin(int leftDp, int topDp, int rightDp, int bottomDp) {
        FrameLayout.LayoutParams params = frameParams();
        params.leftMargin = dpToPx(leftDp);
        params.topMargin = dpToPx(topDp);
        params.rightMargin = dpToPx(rightDp);
        params.bottomMargin = dpToPx(bottomDp);
        setLayoutParams(params);
    }

    private FrameLayout.LayoutParams frameParams() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) params;
        }
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP);
        setLayoutParams(frame);
        return frame;
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
