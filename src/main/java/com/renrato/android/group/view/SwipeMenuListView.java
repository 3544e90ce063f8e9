/*
 * Wraps the caller's adapter so each row becomes a MenuLayout: the caller's row view plus a menu
 * built once per row by the SwipeMenuCreator. Touches go first to onInterceptTouchEvent, which
 * records the row under the finger in onDown, and then to onTouchEvent. There a move is classed
 * once as a sideways swipe, which slides that row's content by an offset, or a vertical move,
 * which grows or shrinks the header while the list is at its top. Releasing a pull past the header
 * height, or reaching the load-more row, calls the IXListViewListener and sets a busy flag. The
 * caller must then call stopRefresh or stopLoadMore, or no further refresh or load-more can start.
 */
package com.renrato.android.group.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A list whose rows swipe left to open a menu built by the SwipeMenuCreator, with
 * pull-down-to-refresh and a load-more row. The refresh header is the list's one header view, so
 * item click positions count it; menu click positions do not.
 */
public class SwipeMenuListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * onRefresh comes when a pull is released past the full header height; onLoadMore comes when
     * the footer text is clicked or a scroll stops at the last row.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * position is the one MenuAdapter.getView got, so it does not count the header; index is the
     * item's place in the menu, counted from the left.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * A gesture stays NONE until it moves past the touch slop, then becomes X (row swipe) or Y
     * (vertical) and keeps that state until up or cancel.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;
    /**
     * The header grows 1 px per 1.8 px of finger travel; for example, a 90 px drag shows 50 px of
     * header.
     */
    private static final float PULL_RATIO = 1.8f;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private IXListViewListener mListViewListener;

    private boolean mEnablePullLoad;
    private boolean mPullRefreshing;
    private boolean mPullLoading;

    private LinearLayout mHeaderView;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    /**
     * mHeaderHeight is both the pull distance that triggers a refresh and the height held while
     * refreshing; mHeaderVisibleHeight is the current height.
     */
    private int mHeaderHeight;
    private int mHeaderVisibleHeight;

    private TextView mFooterText;

    private int mTouchSlop;
    private int mTouchState = TOUCH_STATE_NONE;
    private float mDownX;
    private float mDownY;
    /**
     * -1 means no earlier raw Y is known; it is set on down and reset on up or cancel.
     */
    private float mLastY = -1;
    /**
     * The touched row's offset at down, so a swipe on a row that is already open continues from
     * where it is rather than jumping.
     */
    private int mDownOffset;
    /**
     * The row under the finger at down. It is null over the header, the footer or empty space,
     * since only adapter rows are MenuLayouts.
     */
    private MenuLayout mTouchView;
    /**
     * The row left open by the last swipe; it is closed when a new touch lands on any other place.
     */
    private MenuLayout mOpenView;

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        // For example, at density 2 this is 120 px.
        mHeaderHeight = (int) (60 * density);

        // The list measures a header of height 0 as if it wrapped its content, so the header's
        // height is set on the content inside a wrapping frame.
        mHeaderView = new LinearLayout(context);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderHint = new TextView(context);
        mHeaderHint.setTextColor(Color.GRAY);
        mHeaderTime = new TextView(context);
        mHeaderTime.setTextColor(Color.GRAY);
        mHeaderView.addView(mHeaderHint);
        mHeaderView.addView(mHeaderTime);
        LinearLayout headerFrame = new LinearLayout(context);
        // Height 0 keeps the header hidden until a pull grows it.
        headerFrame.addView(mHeaderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so it never takes focus or clicks.
        addHeaderView(headerFrame, null, false);

        LinearLayout footerView = new LinearLayout(context);
        mFooterText = new TextView(context);
        mFooterText.setTextColor(Color.GRAY);
        mFooterText.setGravity(Gravity.CENTER);
        mFooterText.setMinHeight((int) (50 * density));
        mFooterText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footerView.addView(mFooterText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Hidden until setPullLoadEnable(true), because mEnablePullLoad starts false.
        addFooterView(footerView, null, false);
        updateFooter();

        // The list listens to its own scrolls. No setOnScrollListener override is shown, so a
        // caller setting its own listener replaces this one and the scroll-to-end load-more stops.
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed through as is, so the list can still be cleared.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    public void setXListViewListener(IXListViewListener listViewListener) {
        mListViewListener = listViewListener;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        updateFooter();
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    /**
     * Until this runs, mPullRefreshing stays true, which blocks new pulls and load-more.
     */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderVisibleHeight(0);
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            updateFooter();
        }
    }

    /**
     * No load starts while it is disabled, while one is pending, or while a refresh runs.
     */
    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
            return;
        }
        mPullLoading = true;
        updateFooter();
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    private void updateFooter() {
        mFooterText.setVisibility(mEnablePullLoad ? View.VISIBLE : View.GONE);
        mFooterText.setText(mPullLoading ? "正在加载..." : "查看更多");
    }

    /**
     * A negative height, as when an upward drag shrinks the header past zero, is held at 0; the
     * height goes on the inner content view, not on the frame.
     */
    private void setHeaderVisibleHeight(int height) {
        mHeaderVisibleHeight = Math.max(height, 0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
        lp.height = mHeaderVisibleHeight;
        mHeaderView.setLayoutParams(lp);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A sideways move over a row takes the gesture from the views inside it.
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // Intercepting needs a row under the finger and a move past the slop that is more
                // sideways than vertical. Returning true makes the list send the child a cancel
                // and route the rest of the gesture to onTouchEvent.
                if (mTouchState == TOUCH_STATE_NONE && mTouchView != null && dx > mTouchSlop && dx > dy) {
                    mTouchState = TOUCH_STATE_X;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastY = ev.getRawY();
        mTouchState = TOUCH_STATE_NONE;
        mTouchView = null;
        // pointToPosition counts the header, as getFirstVisiblePosition does, so their difference
        // is the child index.
        int position = pointToPosition((int) mDownX, (int) mDownY);
        if (position != INVALID_POSITION) {
            View view = getChildAt(position - getFirstVisiblePosition());
            if (view instanceof MenuLayout) {
                mTouchView = (MenuLayout) view;
            }
        }
        // Only one row is open at a time.
        if (mOpenView != null && mOpenView != mTouchView) {
            mOpenView.setOffset(0);
            mOpenView = null;
        }
        // With no row under the finger the saved offset is 0.
        mDownOffset = mTouchView == null ? 0 : mTouchView.offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (mTouchState == TOUCH_STATE_NONE) {
                    // This repeats the interception test for moves that reach onTouchEvent
                    // directly. cancelSuper stops the list from also scrolling or clicking.
                    if (mTouchView != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mTouchState = TOUCH_STATE_X;
                        cancelSuper(ev);
                    } else if (Math.abs(dy) > mTouchSlop) {
                        mTouchState = TOUCH_STATE_Y;
                    }
                }
                if (mTouchState == TOUCH_STATE_X) {
                    // Moving left makes dx negative and the offset larger: from a closed row, dx =
                    // -80 gives offset 80. setOffset keeps it within the menu width.
                    mTouchView.setOffset((int) (mDownOffset - dx));
                    return true;
                }
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                // The pull is tracked step by step in screen coordinates, each move adding only
                // its difference from the last one.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Pulling works only with the first row showing and no refresh running. Once any
                // header shows, upward moves shrink it too. For example, a 36 px downward step
                // adds 20 px.
                if (!mPullRefreshing && getFirstVisiblePosition() == 0 && (mHeaderVisibleHeight > 0 || deltaY > 0)) {
                    setHeaderVisibleHeight(mHeaderVisibleHeight + (int) (deltaY / PULL_RATIO));
                    mHeaderHint.setText(mHeaderVisibleHeight > mHeaderHeight ? "松开刷新数据" : "下拉刷新");
                    // Keeps the list pinned to its top while the header changes height.
                    setSelection(0);
                    cancelSuper(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (mTouchState == TOUCH_STATE_X) {
                    mTouchState = TOUCH_STATE_NONE;
                    // Past half the menu's width the row snaps open, otherwise shut.
                    if (mTouchView.offset > mTouchView.getMenuWidth() / 2) {
                        mTouchView.setOffset(mTouchView.getMenuWidth());
                        mOpenView = mTouchView;
                    } else {
                        mTouchView.setOffset(0);
                    }
                    cancelSuper(ev);
                    return true;
                }
                mTouchState = TOUCH_STATE_NONE;
                // A release past the full header height starts a refresh and holds the header at
                // that height; a shorter one collapses it.
                if (!mPullRefreshing && mHeaderVisibleHeight > 0) {
                    if (mHeaderVisibleHeight > mHeaderHeight && getFirstVisiblePosition() == 0) {
                        mPullRefreshing = true;
                        mHeaderHint.setText("正在刷新...");
                        setHeaderVisibleHeight(mHeaderHeight);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    } else {
                        setHeaderVisibleHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Tells the list itself the gesture is over, so it neither clicks nor scrolls.
     */
    private void cancelSuper(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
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

    /**
     * Wraps the owner's adapter: each row is the owner's view with the menu beside it.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuLayout layout;
            // A new row gets its own SwipeMenu. A recycled row keeps the menu it was built with,
            // since the creator is called without a position.
            if (convertView == null) {
                View contentView = mAdapter.getView(position, null, parent);
                SwipeMenu menu = new SwipeMenu(getContext());
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new MenuLayout(contentView, menu);
            } else {
                layout = (MenuLayout) convertView;
                // A recycled row is shut, so a menu opened on one item does not show on the item
                // now placed in it.
                layout.setOffset(0);
                View contentView = mAdapter.getView(position, layout.contentView, parent);
                if (contentView != layout.contentView) {
                    layout.removeView(layout.contentView);
                    layout.contentView = contentView;
                    // The replacement goes back at index 0, keeping the content before the menu as
                    // in the constructor.
                    layout.addView(contentView, 0);
                }
            }
            // Stored on each bind, so a menu click reports the item the row shows now.
            layout.position = position;
            return layout;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the wrapped adapter, so its notifyDataSetChanged reaches
            // the list.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }

    /**
     * One row: the content view, and the menu to its right, shown as far as offset pulls the
     * content left.
     */
    private class MenuLayout extends ViewGroup {
        View contentView;
        LinearLayout menuView;
        int position;
        int offset;

        MenuLayout(View contentView, final SwipeMenu menu) {
            super(contentView.getContext());
            this.contentView = contentView;
            Context context = getContext();
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                LinearLayout itemView = new LinearLayout(context);
                itemView.setGravity(Gravity.CENTER);
                itemView.setBackgroundDrawable(item.getBackground());
                if (item.getIcon() != null) {
                    ImageView icon = new ImageView(context);
                    icon.setImageDrawable(item.getIcon());
                    itemView.addView(icon);
                }
                final int index = i;
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOnMenuItemClickListener != null) {
                            // position is read when the click happens, not when the menu was
                            // built, so it follows recycling.
                            mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                        // The row shuts after a click; mOpenView may still name it, and the next
                        // down then sets offset 0 again.
                        setOffset(0);
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            addView(contentView);
            addView(menuView);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }

        int getMenuWidth() {
            // This is 0 until the row has been measured, so setOffset before then keeps the row
            // shut.
            return menuView.getMeasuredWidth();
        }

        void setOffset(int offset) {
            // The offset is kept between 0 (shut) and the menu width (fully open).
            this.offset = Math.max(0, Math.min(offset, getMenuWidth()));
            place();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            // The content's height is exact when its layout params give a positive height and
            // unbounded otherwise, so it wraps its content. Its width is made exact at the list's
            // width unless that width is unspecified.
            int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? widthMeasureSpec
                    : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            contentView.measure(widthSpec, heightSpec);
            int height = contentView.getMeasuredHeight();
            // The menu is as wide as its items' widths add up to and exactly as tall as the
            // content.
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The row is only the content's size; the menu lies past the right edge and shows as
            // the content shifts left.
            setMeasuredDimension(contentView.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            place();
        }

        private void place() {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // For example, with width 720, a 200 px menu and offset 200, the content spans -200 to
            // 520 and the menu 520 to 720.
            contentView.layout(-offset, 0, width - offset, height);
            menuView.layout(width - offset, 0, width - offset + menuView.getMeasuredWidth(), height);
        }
    }
}
