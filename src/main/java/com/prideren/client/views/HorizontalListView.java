/*
 * Lays out every adapter item as a child view in one row and scrolls the row by shifting all
 * children left by an offset. Touches go to a GestureDetector. Drags set the offset directly.
 * Flings drive a Scroller that computeScroll reads frame by frame. Taps pass the hit child to
 * performItemClick. onLayout rebuilds the children only when the data-changed flag is set, but on
 * every pass it recomputes the maximum offset and clamps the current one. Views are not recycled,
 * so one child exists for every item at once.
 */
package com.prideren.client.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表：把适配器的每一项从左到右排开，可左右拖动，点击某一项时回调 OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** 当前向左滚动的距离(px) */
    private int mOffset;
    /** 最大滚动距离(px) */
    private int mMaxOffset;
    /**
     * Starts true so the first layout builds the children. setAdapter and the observer set it
     * again; onLayout clears it after rebuilding.
     */
    private boolean mDataChanged = true;
    private final Scroller mScroller;
    private final GestureDetector mGesture;

    /**
     * A data change keeps the scroll offset, and onLayout later clamps it to the new total width.
     * An invalidation also resets the offset to the start.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mOffset = 0;
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stopping the Scroller on touch-down lets a finger catch the row mid-fling.
                // Returning true makes the detector go on to report scrolls, flings and taps for
                // this gesture.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous X minus the current X. A finger moving left from 300
                // to 260 gives 40, which raises the offset and moves the content left.
                scrollToOffset(mOffset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling has negative velocityX but must
                // increase the offset. The Scroller keeps X within 0..mMaxOffset and Y at 0.
                mScroller.fling(mOffset, 0, (int) -velocityX, 0, 0, mMaxOffset, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect rect = new Rect();
                // Child index equals adapter position, because onLayout adds one child per item in
                // adapter order.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Detaching the old adapter's observer stops it from triggering layouts here. The rest
        // resets scrolling and drops the old children so the next layout builds from the new
        // adapter.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mOffset = 0;
        mScroller.forceFinished(true);
        mDataChanged = true;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // No selection is tracked, and setSelection below ignores its argument.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 高度不固定时取第一项的高度
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            // A fresh view for item 0 is created only to measure its natural height; it is never
            // added as a child.
            View first = mAdapter.getView(0, null, this);
            first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                // Under AT_MOST the height is capped by the parent's limit. Under UNSPECIFIED it
                // is used as measured, and the width stays as the superclass measured it.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged) {
            mDataChanged = false;
            removeAllViewsInLayout();
            // The content height caps each child, while width is unspecified, so each item keeps
            // its natural width.
            int height = bottom - top - getPaddingTop() - getPaddingBottom();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // convertView is always null, so each rebuild creates new views for every item.
                View child = mAdapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Items without layout params get wrap-content width and match-parent height.
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // Adding inside layout with preventRequestLayout set avoids requesting another
                // layout pass from within onLayout.
                addViewInLayout(child, -1, params, true);
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        // Children of 150, 200 and 250 px in a 400 px content area give a maximum offset of 600 -
        // 400 = 200. When everything fits, the maximum is 0 and the row cannot scroll.
        mMaxOffset = Math.max(0, width - (right - left - getPaddingLeft() - getPaddingRight()));
        // Pulls back an offset left over from wider data. For example, after a shrink from 200 to
        // 50 max, an offset of 180 becomes 50.
        mOffset = Math.max(0, Math.min(mOffset, mMaxOffset));
        positionChildren();
    }

    /** 按当前滚动距离排开各项 */
    private void positionChildren() {
        // Children are placed left to right from the left padding minus the offset, all at the top
        // padding. With offset 200, the first child starts 200 px left of the padding edge.
        int x = getPaddingLeft() - mOffset;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    private void scrollToOffset(int offset) {
        // Clamps to 0..mMaxOffset and skips relayout and redraw when the clamped value is
        // unchanged, such as when dragging past either end.
        int newOffset = Math.max(0, Math.min(offset, mMaxOffset));
        if (newOffset != mOffset) {
            mOffset = newOffset;
            positionChildren();
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // True while the fling is running. Each frame applies the Scroller's X and asks for
        // another frame, until the fling ends or onDown forces it to stop.
        if (mScroller.computeScrollOffset()) {
            scrollToOffset(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All events go to the detector. Its result, not ListView-style handling, decides whether
        // this view consumes the event.
        return mGesture.onTouchEvent(event);
    }
}
