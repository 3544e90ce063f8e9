/*
 * Holds a shared broadcast action string, so senders and receivers match on the same value.
 */
package com.renrato.android.model;

public class BroadCastAction {

    // 更新浏览量
    public final static String UPDATE_VIEWCOUNT_ACTION = "com.renrato.viewcount.update";
}
