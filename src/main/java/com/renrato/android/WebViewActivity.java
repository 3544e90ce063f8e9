/*
 * Opens a web page whose address and title key come from the intent extras web_url and web_title.
 * The page is loaded with a source=android parameter, and a placeholder is hidden once loading
 * completes.
 */
package com.renrato.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import org.apache.http.message.BasicNameValuePair;

public class WebViewActivity extends WebPageActivity {
	private LinearLayout mEmptyView;
	private String mUrlString;
	private String mTitleString;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(makeUrl(), new BasicNameValuePair("source", "android"));
	}

	protected int getLayout() {
		return R.layout.activity_card_webview;
	}

	protected void setWebViewParams(CookieManager cookieManager) {

	}

	protected void ensureUi() {
		// Extras are read before super.ensureUi because it calls getActivityTitle, and
		// setWebViewCookie later calls makeUrl.
		Intent intent = getIntent();
		mUrlString = intent.getStringExtra("web_url");
		mTitleString = intent.getStringExtra("web_title");
		super.ensureUi();

		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		mEmptyView = (LinearLayout) findViewById(R.id.empty_view);

	}

	protected void onLoadComplete() {
		super.onLoadComplete();
		mEmptyView.setVisibility(View.GONE);
	}

	@Override
	protected String makeUrl() {
		return mUrlString;
	}

	@Override
	protected String getActivityTitle() {
		// The title extra is looked up through the app's Localization rather than shown as it is.
		return localization.getLanguage(mTitleString);
	}

	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Steps back through page history first and closes the screen only when no history is
			// left.
			if (webView.canGoBack()) {
				webView.goBack();
				back();
			} else {
				finish();
			}
		}
	};

}
