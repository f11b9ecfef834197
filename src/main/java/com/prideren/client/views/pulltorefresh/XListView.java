/*
 * Extends ListView with a text header that stretches when pulled down at the top, and a text
 * footer that loads more on click or, optionally, on reaching the bottom. onTouchEvent turns
 * vertical finger movement into header padding through setPulled. On release, it starts a refresh
 * if the pull passed the threshold. startRefresh and startLoadMore notify the IXListViewListener,
 * and the caller ends each with stopRefresh or stopLoadMore. Header text comes from the pull
 * distance, the refresh state and the optional time; footer text comes from the loading flag.
 */
package com.prideren.client.views.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView
 * 第0行是刷新头（所以数据从position 1开始），最后一行是“加载更多”的脚
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /** 下拉超过这个距离（dp）松手才刷新 */
    private static final int PULL_DISTANCE_DP = 60;
    /** 拖动的阻力，手指移动的距离除以它才是头部伸长的距离 */
    private static final float OFFSET_RADIO = 1.8f;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_REFRESHING = 1;

    private TextView mHeaderView;
    private TextView mFooterView;
    /**
     * Base top and bottom padding of the header; the current pull is added on top of it.
     */
    private int mHeaderPadding;
    /**
     * Pull threshold in px, from PULL_DISTANCE_DP: 60 dp is 120 px at density 2.
     */
    private int mPullDistance;

    private IXListViewListener mListener;
    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad = true;
    private boolean mEnableAutoLoad = false;
    /**
     * True from startLoadMore until stopLoadMore, setPullLoadEnable or startRefresh. While set,
     * further load requests are refused.
     */
    private boolean mPullLoading = false;
    private int mHeaderState = STATE_NORMAL;
    private String mRefreshTime;

    /**
     * Raw Y of the last event in the current gesture; -1 means no gesture is being tracked.
     */
    private float mLastY = -1;
    /**
     * Current header stretch in px, after the drag resistance; 0 means the header is closed.
     */
    private float mPulled = 0;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mPullDistance = dp(PULL_DISTANCE_DP);
        mHeaderPadding = dp(8);

        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mHeaderView.setTextColor(Color.parseColor("#999999"));
        mHeaderView.setPadding(0, mHeaderPadding, 0, mHeaderPadding);
        // Adding the header as not selectable keeps it from taking item clicks.
        addHeaderView(mHeaderView, null, false);

        // setPullLoadEnable hides only the inner text. The wrapper row stays in the list and
        // collapses when its text is gone.
        LinearLayout footer = new LinearLayout(context);
        mFooterView = new TextView(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mFooterView.setTextColor(Color.parseColor("#666666"));
        mFooterView.setPadding(0, dp(12), 0, dp(12));
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(mFooterView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);

        // The list listens to its own scrolling for auto-load. A ListView keeps a single scroll
        // listener, so a caller's setOnScrollListener would replace this one.
        super.setOnScrollListener(this);
        updateHeader();
        updateFooter();
    }

    private int dp(int value) {
        // Rounds to nearest, the same way as Dp2pxUtil.dip2px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 是否可以下拉刷新 */
    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** 是否显示“加载更多” */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Drops any pending load, so the footer leaves its loading text.
        mPullLoading = false;
        mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
        updateFooter();
    }

    /** 滑到底部时是否自动加载更多 */
    public void setAutoLoadEnable(boolean enable) {
        mEnableAutoLoad = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    /** 刷新结束，头部回到原样 */
    public void stopRefresh() {
        // Acts only while refreshing, so repeat calls change nothing.
        if (mHeaderState == STATE_REFRESHING) {
            mHeaderState = STATE_NORMAL;
            updateHeader();
        }
    }

    /** 加载更多结束 */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            updateFooter();
        }
    }

    /** 头部显示的最近更新时间 */
    public void setRefreshTime(String time) {
        mRefreshTime = time;
        updateHeader();
    }

    private void updateHeader() {
        String text;
        // The pull check comes first, so during a drag past the threshold the release hint shows
        // even while a refresh is running.
        if (mPulled > mPullDistance) {
            text = "松开立即刷新";
        } else if (mHeaderState == STATE_REFRESHING) {
            text = "正在刷新…";
        } else {
            text = "下拉刷新";
        }
        if (mRefreshTime != null) {
            // The time goes on a second line under whichever hint was chosen.
            text = text + "\n最近更新：" + mRefreshTime;
        }
        mHeaderView.setText(text);
    }

    private void updateFooter() {
        mFooterView.setText(mPullLoading ? "正在加载…" : "点击加载更多");
    }

    private void setPulled(float pulled) {
        // Negative values clamp to 0, so pushing back past the start just closes the header.
        mPulled = Math.max(0, pulled);
        // A pull of 50 px raises the top padding from the base to base + 50. Because the text is
        // bottom-aligned, it moves down with the finger.
        mHeaderView.setPadding(0, mHeaderPadding + (int) mPulled, 0, mHeaderPadding);
        updateHeader();
    }

    private boolean atTop() {
        // True when row 0, the header, is first and starts at or below the top padding, or when
        // there are no children yet. Only then may a downward drag stretch the header.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    /** 松手时已拉过距离就刷新；上次刷新或加载没有结束（比如请求失败）也可以再拉一次重试 */
    private void startRefresh() {
        // No check for a refresh already running, so pulling again calls onRefresh again. Clearing
        // mPullLoading first means a pending load is abandoned.
        mHeaderState = STATE_REFRESHING;
        mPullLoading = false;
        updateHeader();
        updateFooter();
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Loading is refused when disabled, already loading, or while a refresh runs.
        if (!mEnablePullLoad || mPullLoading || mHeaderState == STATE_REFRESHING) {
            return;
        }
        mPullLoading = true;
        updateFooter();
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // When no DOWN was recorded, the first MOVE takes its own Y as the start, so it
                // produces a zero delta instead of a jump.
                if (mLastY < 0) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header takes the move at the top while pulling down or while already
                // stretched, so moving up shrinks the header before the list scrolls. A 90 px
                // finger move adds 90 / 1.8 = 50 px of pull. Returning true keeps ListView from
                // scrolling with the same move.
                if (mEnablePullRefresh && atTop() && (deltaY > 0 || mPulled > 0)) {
                    setPulled(mPulled + deltaY / OFFSET_RADIO);
                    return true;
                }
                break;
            default:
                // UP, CANCEL and every other action end tracking.
                mLastY = -1;
                if (mPulled > 0) {
                    // Decided before setPulled(0) clears mPulled. With a 120 px threshold, a pull
                    // of 130 refreshes and a pull of 100 only closes the header.
                    boolean ready = mPulled > mPullDistance;
                    setPulled(0);
                    if (ready) {
                        startRefresh();
                    }
                    // 下拉已被这里处理，列表只收到取消，不会当成点击
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer. The last position is therefore the footer, so
        // this fires once scrolling stops with the footer in view.
        if (scrollState == SCROLL_STATE_IDLE && mEnableAutoLoad && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /** 下拉刷新和加载更多的回调 */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
