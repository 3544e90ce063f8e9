/*
 * The adapter must also implement QQHeaderAdapter, because setAdapter casts to it. On each scroll
 * and layout, configureHeaderView maps the first visible flat position to a group and child, asks
 * the adapter for a state, moves the header and sets mHeaderViewVisible; dispatchDraw then paints
 * it over the rows. The header is never added as a child: onMeasure, onLayout and dispatchDraw
 * handle it by hand. Taps on the header area are caught in onTouchEvent. The adapter's per-group
 * click status (0 collapsed, 1 expanded) is read and written by both onGroupClick and
 * headerViewClick, which use it to choose between expanding and collapsing.
 */
package com.renrato.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose current group title stays pinned at the top (the header view) and is
 * pushed up by the next group. Tapping the pinned title collapses its group.
 */
public class QQListView extends ExpandableListView implements AbsListView.OnScrollListener,
        ExpandableListView.OnGroupClickListener {

    /**
     * What the adapter tells the list about the pinned header.
     */
    public interface QQHeaderAdapter {
        /** 0: hidden, 1: shown, 2: being pushed up by the next group. */
        int getQQHeaderState(int groupPosition, int childPosition);

        /**
         * alpha runs from 0 to MAX_ALPHA; it falls below MAX_ALPHA only while the next group
         * pushes the header up.
         */
        void configureQQHeader(View header, int groupPosition, int childPosition, int alpha);

        /**
         * status is 0 for a collapsed group and 1 for an expanded one, as written by onGroupClick
         * and headerViewClick.
         */
        void setGroupClickStatus(int groupPosition, int status);

        int getGroupClickStatus(int groupPosition);
    }

    private static final int MAX_ALPHA = 255;

    private QQHeaderAdapter mAdapter;
    private View mHeaderView;
    private boolean mHeaderViewVisible;
    /**
     * The header's measured size, which is also the hit box for taps at the top-left corner of the
     * list.
     */
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    /**
     * Where ACTION_DOWN landed, so ACTION_UP can tell a tap from a drag.
     */
    private float mDownX;
    private float mDownY;

    public QQListView(Context context) {
        super(context);
        registerListener();
    }

    public QQListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerListener();
    }

    public QQListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerListener();
    }

    private void registerListener() {
        // The list is its own scroll listener, so a caller's later setOnScrollListener would
        // replace it and stop the header updates.
        setOnScrollListener(this);
        setOnGroupClickListener(this);
    }

    public void setHeaderView(View view) {
        mHeaderView = view;
        if (mHeaderView.getLayoutParams() == null) {
            mHeaderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setFadingEdgeLength(0);
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter that does not implement QQHeaderAdapter throws ClassCastException here.
        mAdapter = (QQHeaderAdapter) adapter;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Keeps the adapter's click status in step with the expanded state.
        if (mAdapter.getGroupClickStatus(groupPosition) == 0) {
            mAdapter.setGroupClickStatus(groupPosition, 1);
            parent.expandGroup(groupPosition);
        } else {
            mAdapter.setGroupClickStatus(groupPosition, 0);
            parent.collapseGroup(groupPosition);
        }
        // Returning true skips the list's default expand and collapse, so the code above is the
        // only thing that changes the group state.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mHeaderViewVisible) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    // A press inside the header box is consumed, so the row drawn under the header
                    // starts no press of its own.
                    if (mDownX <= mHeaderViewWidth && mDownY <= mHeaderViewHeight) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    float x = ev.getX();
                    float y = ev.getY();
                    float offsetX = Math.abs(x - mDownX);
                    float offsetY = Math.abs(y - mDownY);
                    // Example: with a 480x60 header, a press at (10,20) and a release at (30,50)
                    // are both inside the box, the offsets 20 and 30 are within it, and the
                    // release counts as a tap.
                    if (x <= mHeaderViewWidth && y <= mHeaderViewHeight && offsetX <= mHeaderViewWidth
                            && offsetY <= mHeaderViewHeight) {
                        headerViewClick();
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Collapses the group whose title is pinned and scrolls to it.
     */
    private void headerViewClick() {
        // The first visible row belongs to the group whose title is pinned.
        long packedPosition = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        if (mAdapter.getGroupClickStatus(groupPosition) == 1) {
            collapseGroup(groupPosition);
            mAdapter.setGroupClickStatus(groupPosition, 0);
        } else {
            expandGroup(groupPosition);
            mAdapter.setGroupClickStatus(groupPosition, 1);
        }
        // setSelectedGroup scrolls that group's title to the top of the list.
        setSelectedGroup(groupPosition);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // The header is not a child, so it is measured here with the list's own measure specs.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null && mAdapter != null) {
            // The header starts at the top; configureHeaderView may then shift it upward.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Shows, hides or pushes the pinned title for the row at the given flat position.
     */
    public void configureHeaderView(int position) {
        // The cast holds because setAdapter stored the same object under both types.
        if (mHeaderView == null || mAdapter == null || ((ExpandableListAdapter) mAdapter).getGroupCount() == 0) {
            mHeaderViewVisible = false;
            return;
        }
        long packedPosition = getExpandableListPosition(position);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        // A position that is neither a group nor a child, such as a list header or footer, packs
        // to group -1.
        if (groupPosition < 0) {
            mHeaderViewVisible = false;
            return;
        }
        int state = mAdapter.getQQHeaderState(groupPosition, childPosition);
        switch (state) {
            case 0:
                mHeaderViewVisible = false;
                break;
            case 1:
                mAdapter.configureQQHeader(mHeaderView, groupPosition, childPosition, MAX_ALPHA);
                // The header is laid out again only when it has moved, which saves work on each
                // scroll.
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = true;
                break;
            case 2:
                View firstView = getChildAt(0);
                // In state 2 the first visible row is the last row of the pinned group, and its
                // bottom is where the next group's title begins.
                int bottom = firstView == null ? mHeaderViewHeight : firstView.getBottom();
                int headerHeight = mHeaderViewHeight;
                int y;
                int alpha;
                // Example: with a header of 60 and a first-row bottom of 45, y is -15 and alpha is
                // 255*45/60 = 191. At a bottom of 0 the header sits fully above the list with
                // alpha 0.
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                } else {
                    y = 0;
                    alpha = MAX_ALPHA;
                }
                mAdapter.configureQQHeader(mHeaderView, groupPosition, childPosition, alpha);
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mHeaderViewVisible = true;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            // Drawn after the rows so it covers them, at the position that configureHeaderView
            // gave it.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem is a flat list position, which configureHeaderView turns into a group
        // and a child.
        configureHeaderView(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
