/*
 * Holds fixed application settings and builds a user-agent string from device build values plus
 * the version and resolution constants here.
 */
package com.renrato.android.util;

import android.os.Build;

/**
 * Config class
 */
public class GlobalConfig {

	/**
	 * app's setting.
	 */
	public final static boolean COLLECT_LOG = true;
	public static final String LOG_TAG = "FlyCat";
	public static final boolean debugable = true;
	/**
	 * http setting.
	 */
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 30000;
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * get version .
	 */
	private final static int VERSION = 1;
	private final static String VERSION_STRING = "1.2.0";
	public final static int getVersion() {
		return VERSION;
	}
	public final static String getVersionName() {
		return VERSION_STRING;
	}
	/**
	 * get screen's resolution
	 */
	public final static String getScreenResolution(){
		// Returns a constant, not the device's measured screen size.
		return "320x480";
	}
	/**
	 * get user-agent info: Android/model/sdk/version/resolution
	 */
	private final static String USER_AGENT_FORMAT = "Android/%s/%s/%d/%s";
	public final static String getUserAgent() {
		// Produces Android/<model>/<sdk>/1/320x480, with the integer version filling the %d slot.
		return String.format(USER_AGENT_FORMAT, new Object[]{
				Build.MODEL, Build.VERSION.SDK, getVersion(), getScreenResolution()
		});
	}
	
}
