/*
 * Plain stand-in for the zalvania beacon SDK (a Bluetooth device SDK), written for this project from
 * its caller com.zalvania.sdk.service.BRTScanningService.
 * The SDK's log helper: writes to android.util.Log.
 */
package com.zalvania.sdk.utils;

public final class L {

	private static final String TAG = "ZalvaNia";

	private L() {
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}
}
