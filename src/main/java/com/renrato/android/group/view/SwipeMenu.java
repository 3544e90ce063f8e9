package com.renrato.android.group.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu one row of a SwipeMenuListView shows when swiped open: its items, left to right.
 */
public class SwipeMenu {

    private Context mContext;
    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
