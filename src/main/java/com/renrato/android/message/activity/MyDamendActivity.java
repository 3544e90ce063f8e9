/*
 * Shows the user's demand page in a WebView, loading the URL from UrlConfig with the stored auth
 * token and a client value of android. The right button opens pushDamendActivity and is hidden
 * while the loaded URL contains custom/demand/invite/post. The back button walks web history
 * before finishing.
 */
package com.renrato.android.message.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.WebPageActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.PreferencesUtil;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * @ClassName: MyDamendActivity
 * @Description:我发出的邀请
 * 
 */
public class MyDamendActivity extends WebPageActivity {
	/** 空 */
	private LinearLayout mEmptyView;

	/**
	 * 
	 * @Description:start the demand activity
	 * @param context
	 * 
	 */
	public static void startNoticationActivity(Context context) {
		// Starts the page without extras; the URL comes only from makeUrl.
		Intent mIntent = new Intent(context, MyDamendActivity.class);
		context.startActivity(mIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(makeUrl(), new BasicNameValuePair("token",
				PreferencesUtil.getAuthToken()), new BasicNameValuePair(
				"client", "android"));
	}

	// 重写 跳转重新绑定事件
	@Override
	protected boolean shouldUrlLoading(WebView view, String url) {
		// Button visibility is recomputed for every URL. The URL is loaded in this same WebView,
		// and returning true reports the navigation as handled.
		if (url.contains("custom/demand/invite/post")) {
			setRightButtonActionVisible(false);
		} else {
			setRightButtonActionVisible(true);
		}
		view.loadUrl(url);
		return true;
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
		setRightButtonAction("创建", damendListener);
		setRightActionVisible(true);
	}

	private View.OnClickListener damendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			pushDamendActivity.startNoticationActivity(context);
		}
	};

	@Override
	protected void setWebViewParams(CookieManager instance) {

	}

	@Override
	protected void onLoadComplete() {
		super.onLoadComplete();
		// mEmptyView is set in ensureUi and stays visible until a page finishes loading.
		mEmptyView.setVisibility(View.GONE);
	}

	/**
	 * 返回监听
	 */
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Steps back in web history and then calls back(); with no history left the activity
			// finishes.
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
		return UrlConfig.getWebPath(UrlConfig.MY_DAMEND_URL);
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("my_damend");
	}
}
