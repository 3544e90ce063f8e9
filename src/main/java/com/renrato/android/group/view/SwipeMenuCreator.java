package com.renrato.android.group.view;

/**
 * Create a menu.
 * 
 */
public interface SwipeMenuCreator
{

    /**
     * Create a menu.
     */
    void create(SwipeMenu menu);

}
