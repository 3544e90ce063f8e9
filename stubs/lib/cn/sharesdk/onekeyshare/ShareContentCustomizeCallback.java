/*
 * Plain stand-in for ShareSDK, written for this project from its caller
 * com.renrato.android.card.listener.ShareListener. The share platforms are hosted services that are
 * not rebuilt here, so nothing is sent anywhere.
 * Lets the app change a share's parameters for the platform picked, just before it is shared.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
