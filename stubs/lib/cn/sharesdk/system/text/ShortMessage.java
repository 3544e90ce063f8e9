/*
 * Plain stand-in for ShareSDK, written for this project from its caller
 * com.renrato.android.card.listener.ShareListener. The share platforms are hosted services that are
 * not rebuilt here, so nothing is sent anywhere.
 * The text message platform; only its NAME is used.
 */
package cn.sharesdk.system.text;

public class ShortMessage {

	public static final String NAME = "ShortMessage";
}
