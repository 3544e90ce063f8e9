/*
 * Plain stand-in for ShareSDK, written for this project from its caller
 * com.renrato.android.card.listener.ShareListener. The share platforms are hosted services that are
 * not rebuilt here, so nothing is sent anywhere.
 * The share panel: show() opens an AlertDialog listing the platforms the app names (Sina Weibo,
 * WeChat Moments, text message, e-mail) and the custom entry given to setCustomerLogo. Picking a
 * platform builds its Platform and ShareParams from what was set, runs the
 * ShareContentCustomizeCallback and reports the share with a Toast; picking the custom entry runs
 * its click listener with the panel's list as the view. The panel counts as finished once closed.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {

	private static final String[] PLATFORMS = { SinaWeibo.NAME, WechatMoments.NAME, ShortMessage.NAME, Email.NAME };

	private String title;
	private String titleUrl;
	private String text;
	private String comment;
	private String url;
	private String site;
	private String siteUrl;
	private String imagePath;
	private String customerLabel;
	private View.OnClickListener customerListener;
	private ShareContentCustomizeCallback customizeCallback;
	private OneKeyShareShow showListener;
	private AlertDialog dialog;
	private boolean finished;

	/**
	 * Called once the panel is on screen.
	 */
	public interface OneKeyShareShow {
		void onShow();
	}

	public OnekeyShare() {
	}

	/** No location is sent by this stand-in. */
	public void setAddress(String address) {
	}

	/** Shares here end at once, so there is no progress notification. */
	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/** The panel has no edit page, so every share is silent. */
	public void setSilent(boolean silent) {
	}

	/** The panel lists the custom entry by its label; the logo is not drawn. */
	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
		this.customerLabel = label;
		this.customerListener = listener;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void setOnKeyShareShowListener(OneKeyShareShow listener) {
		this.showListener = listener;
	}

	/**
	 * Whether the panel has been closed.
	 */
	public boolean onFinish() {
		return finished;
	}

	/**
	 * Closes the panel.
	 */
	public void finish() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		finished = true;
	}

	public void show(final Context context) {
		final int count = customerLabel != null ? PLATFORMS.length + 1 : PLATFORMS.length;
		String[] items = new String[count];
		System.arraycopy(PLATFORMS, 0, items, 0, PLATFORMS.length);
		if (count > PLATFORMS.length) {
			items[PLATFORMS.length] = customerLabel;
		}
		finished = false;
		dialog = new AlertDialog.Builder(context)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						if (which < PLATFORMS.length) {
							share(context, PLATFORMS[which]);
						} else if (customerListener != null) {
							customerListener.onClick(((AlertDialog) d).getListView());
						}
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface d) {
						finished = true;
					}
				})
				.create();
		dialog.show();
		if (showListener != null) {
			showListener.onShow();
		}
	}

	private void share(Context context, String name) {
		Platform platform = new Platform(name);
		Platform.ShareParams params = new Platform.ShareParams();
		params.setTitle(title);
		params.setTitleUrl(titleUrl);
		params.setText(text);
		params.setComment(comment);
		params.setUrl(url);
		params.setSite(site);
		params.setSiteUrl(siteUrl);
		params.setImagePath(imagePath);
		if (customizeCallback != null) {
			customizeCallback.onShare(platform, params);
		}
		Toast.makeText(context, "已分享到 " + name, Toast.LENGTH_SHORT).show();
	}
}
