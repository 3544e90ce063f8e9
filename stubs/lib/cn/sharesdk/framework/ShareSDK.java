/*
 * Plain stand-in for ShareSDK, written for this project from its caller
 * com.renrato.android.card.listener.ShareListener. The share platforms are hosted services that are
 * not rebuilt here, so nothing is sent anywhere.
 * Initialising the SDK needs nothing here.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
	}
}
