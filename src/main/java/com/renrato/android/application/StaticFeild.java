/*
 * Static screen width and height in pixels, set during application initialize.
 */
package com.renrato.android.application;

/**
 * App中的一些静态变量
 */
public class StaticFeild {
    public static int height;
    public static int width;

}
