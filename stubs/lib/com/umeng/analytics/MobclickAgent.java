/*
 * Plain stand-in for Umeng analytics' MobclickAgent, written for this project from its callers
 * (BaseActivity, WebPageActivity, MingxinpianApp, MainActivity). The analytics service is hosted
 * and not rebuilt here, so every call does nothing and nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void openActivityDurationTrack(boolean track) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
