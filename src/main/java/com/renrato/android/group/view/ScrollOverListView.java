/*
 * init adds a zero-height header and a text footer. Touch moves then drive the header's height,
 * and mIsFetchMoreing drives the footer's text. Pull height is the finger distance divided by
 * PULL_RATIO. A release beyond the header's full height starts a refresh through the listener;
 * otherwise the header collapses. Load-more starts from a footer click or from an idle scroll at
 * the last row, both through one guarded method.
 */
package com.renrato.android.group.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with pull-down-to-refresh at the top and a load-more row at the bottom.
 * <p>
 * The owner sets the public flags: showRefresh enables the pull header, hideLoadView hides the
 * load-more row, mIsFetchMoreing is true while a load-more runs (set it to block load-more).
 * refresh() shows the header as refreshing and sets canRefleash when a refresh may start; the
 * owner then clears the flag and starts it. onRefreshComplete and onLoadComplete end the two.
 */
public class ScrollOverListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnPullDownListener {
        void onRefresh();

        void onMore();
    }

    public boolean showRefresh;
    public boolean canRefleash;
    public boolean hideLoadView;
    public boolean mIsFetchMoreing;

    /**
     * Finger travel per pixel of header: a 90 px drag grows the header by 50 px.
     */
    private static final float PULL_RATIO = 1.8f;

    private OnPullDownListener mOnPullDownListener;
    private boolean mEnablePullLoad;
    private boolean mIsRefreshing;

    private LinearLayout mHeaderView;
    private TextView mHeaderText;
    /**
     * Full header height, 50 dp, which is 100 px at density 2.0. It is also the footer's minimum
     * height and the pull distance needed to refresh.
     */
    private int mHeaderHeight;
    private int mHeaderVisibleHeight;
    /**
     * Last raw Y of the gesture. -1 means none has been seen yet, so the first move measures from
     * itself.
     */
    private float mLastY = -1;

    private LinearLayout mFooterView;
    private TextView mFooterText;

    public ScrollOverListView(Context context) {
        super(context);
        init(context);
    }

    public ScrollOverListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollOverListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mHeaderHeight = (int) (50 * density);

        mHeaderView = new LinearLayout(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderText = new TextView(context);
        mHeaderText.setTextColor(Color.GRAY);
        mHeaderText.setVisibility(View.GONE);
        mHeaderView.addView(mHeaderText);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so taps on the header are not treated as item clicks.
        addHeaderView(mHeaderView, null, false);

        mFooterView = new LinearLayout(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterText = new TextView(context);
        mFooterText.setTextColor(Color.GRAY);
        mFooterText.setGravity(Gravity.CENTER);
        mFooterText.setMinHeight(mHeaderHeight);
        mFooterText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        mFooterView.addView(mFooterText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(mFooterView, null, false);
        updateFooter();

        // A later setOnScrollListener call by the owner replaces this, which ends load-more
        // triggered by scrolling.
        super.setOnScrollListener(this);
    }

    public void setOnPullDownListener(OnPullDownListener onPullDownListener) {
        mOnPullDownListener = onPullDownListener;
    }

    /**
     * Turns the load-more row on or off.
     */
    public void setmEnablePullLoad(boolean enable) {
        mEnablePullLoad = enable;
        updateFooter();
    }

    /**
     * Shows the header as refreshing. canRefleash is set unless a refresh is already running.
     */
    public void refresh() {
        // A second call while refreshing changes nothing and leaves canRefleash as it is.
        if (mIsRefreshing) {
            return;
        }
        mIsRefreshing = true;
        if (showRefresh) {
            mHeaderText.setText("正在刷新...");
            setHeaderVisibleHeight(mHeaderHeight);
            setSelection(0);
        }
        // Set even when showRefresh is false, so the owner can still start a refresh without a
        // visible header.
        canRefleash = true;
    }

    public void onRefreshComplete() {
        mIsRefreshing = false;
        // Collapsing to 0 also hides the header text.
        setHeaderVisibleHeight(0);
    }

    public void onLoadComplete() {
        mIsFetchMoreing = false;
        updateFooter();
    }

    private void startLoadMore() {
        // Disabled, already loading or refreshing: any of these leaves the listener uncalled, so
        // only one load runs at a time.
        if (!mEnablePullLoad || mIsFetchMoreing || mIsRefreshing) {
            return;
        }
        // The flag and the footer text change before onMore is called, so a click or scroll during
        // onMore is ignored.
        mIsFetchMoreing = true;
        updateFooter();
        if (mOnPullDownListener != null) {
            mOnPullDownListener.onMore();
        }
    }

    private void updateFooter() {
        mFooterText.setVisibility(mEnablePullLoad && !hideLoadView ? View.VISIBLE : View.GONE);
        mFooterText.setText(mIsFetchMoreing ? "正在加载..." : "更多");
    }

    private void setHeaderVisibleHeight(int height) {
        // Clamped at 0 so an upward drag past the top cannot give a negative height.
        mHeaderVisibleHeight = Math.max(height, 0);
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView.getLayoutParams();
        lp.height = mHeaderVisibleHeight;
        mHeaderView.setLayoutParams(lp);
        // A list lays a header of height 0 out at its content's height, so the text is hidden then.
        mHeaderText.setVisibility(mHeaderVisibleHeight > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With the header off or a refresh running, touches go straight to the list.
        if (!showRefresh || mIsRefreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no recorded down starts measuring here, giving a delta of 0.
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Only at the top of the list, and only when pulling down or when a header is
                // already open, so an upward drag shrinks an open header before the list scrolls.
                if (getFirstVisiblePosition() == 0 && (mHeaderVisibleHeight > 0 || deltaY > 0)) {
                    setHeaderVisibleHeight(mHeaderVisibleHeight + (int) (deltaY / PULL_RATIO));
                    mHeaderText.setText(mHeaderVisibleHeight > mHeaderHeight ? "松开刷新" : "下拉刷新");
                    setSelection(0);
                    // The move is consumed so the list does not scroll while the header resizes.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // Example: with a 100 px header, a 200 px drag gives about 111 px, which is over
                // 100, so the release refreshes and the header settles at 100.
                if (mHeaderVisibleHeight > mHeaderHeight && getFirstVisiblePosition() == 0) {
                    mIsRefreshing = true;
                    mHeaderText.setText("正在刷新...");
                    setHeaderVisibleHeight(mHeaderHeight);
                    if (mOnPullDownListener != null) {
                        mOnPullDownListener.onRefresh();
                    }
                } else if (mHeaderVisibleHeight > 0) {
                    setHeaderVisibleHeight(0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll by the user that stops at the last row asks for more.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
