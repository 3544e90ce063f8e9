package com.renrato.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
