package com.renrato.android.message.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.WebPageActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.PreferencesUtil;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * @ClassName: NotificationInfoActivity
 * @Description:系统通知webview
 * 
 */
public class NotificationInfoActivity extends WebPageActivity {
	/** 空 */
	private LinearLayout mEmptyView;
	/** id */
	private static String noticationId;
	/**
	 * Values arrive through static fields set by the most recent startNoticationActivity call;
	 * the id is also carried as an Intent extra so it survives a restore.
	 */
	private static String noticationName;

	/**
	 * 
	 * @Description:start the notification page
	 * @param context
	 * @param noticationId
	 * @param noticationName
	 * 
	 */
	public static void startNoticationActivity(Context context,
			String noticationId, String noticationName) {
		Intent mIntent = new Intent(context, NotificationInfoActivity.class);
		NotificationInfoActivity.noticationId = noticationId;
		NotificationInfoActivity.noticationName = noticationName;
		mIntent.putExtra("notice_id", noticationId);
		context.startActivity(mIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String extraId = getIntent().getStringExtra("notice_id");
		if (extraId != null) {
			noticationId = extraId;
		}
		super.onCreate(savedInstanceState);
		loadUrl(makeUrl(), new BasicNameValuePair("token",
				PreferencesUtil.getAuthToken()), new BasicNameValuePair(
				"client", "android"));
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_card_webview;
	}

	@Override
	protected void ensureUi() {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
		setRightActionVisible(false);
	}

	@Override
	protected void setWebViewParams(CookieManager instance) {
	}

	/**
	 * Hides the empty placeholder once the page has loaded.
	 */
	@Override
	protected void onLoadComplete() {
		super.onLoadComplete();
		mEmptyView.setVisibility(View.GONE);
	}

	/**
	 * 返回监听
	 */
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Steps back through web history first and finishes only when there is none left.
			if (webView.canGoBack()) {
				webView.goBack();
				back();
			} else {
				finish();
			}
		}
	};

	@Override
	protected String makeUrl() {
		String url = "";
		// A null or empty id gives an empty url. Otherwise, e.g. id "42" appends "&notice_id=42"
		// to the base path.
		if (!TextUtils.isEmpty(noticationId)) {
			url = UrlConfig.getWebPath(UrlConfig.NOTICATION_INFO_URL)
					+ "&notice_id=" + noticationId;
		}
		return url;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("notication_activity_title");
	}

}
