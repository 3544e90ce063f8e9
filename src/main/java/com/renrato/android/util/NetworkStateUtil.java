/*
 * Asks the connectivity service for the active network to tell whether traffic goes over Wi-Fi.
 */
package com.renrato.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateUtil {

	/**
	 * True when the active network is a connected Wi-Fi.
	 */
	public static boolean isWiFiActive(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network gives null, which ends in false rather than
		// throwing.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
