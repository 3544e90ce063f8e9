/*
 * Shows the print-card web page with the stored auth token and "client=android" in its query.
 * onCreate installs a WebViewClient and loads makeUrl(). The client then takes over link
 * navigation: print-card links are sent back to the token URL, and "createorder" links go to
 * PaymentListener with the order id cut from the URL. The empty view is hidden once onLoadComplete
 * reports the page loaded.
 */
package com.renrato.android.setting.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.renrato.android.R;
import com.renrato.android.WebPageActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.setting.listener.PaymentListener;
import com.renrato.android.util.PreferencesUtil;

/**
 * 打印卡片
 */
public class PrintCardActivity extends WebPageActivity {
	
	private LinearLayout mEmptyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client is set before the first load, so the callbacks below also see the initial page
		// (which is not reloaded).
		getWebView().setWebViewClient(client);
		loadUrl(makeUrl());
	}
	
	@Override
	protected int getLayout() {
		return R.layout.activity_print_card;
	}
	
	@Override
	protected void ensureUi() {
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
		setRightActionVisible(false);
	}
	
	@Override
	protected void onLoadComplete() {
		super.onLoadComplete();
		mEmptyView.setVisibility(View.GONE);
	}
	
	@Override
	protected void setWebViewParams(CookieManager cookieManager) {
	}
	
	@Override
	protected String makeUrl() {
		// Yields base + "?token=" + token + "&client=android"; onPageStarted compares URLs against
		// this exact string, so changing it changes which print-card URLs get redirected.
		StringBuilder sb = new StringBuilder(String.valueOf(UrlConfig.getWebPath(UrlConfig.PRINTCARD_URL)));
	    sb.append("?token=");
	    sb.append(PreferencesUtil.getAuthToken());
	    sb.append("&client=android");
	    return sb.toString();
	}
	
	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("print_card");
	}
	
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (webView.canGoBack()) {
				webView.goBack();
				back();
			} else {
				finish();
			}
		}
	};
	
	private WebViewClient client = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!TextUtils.isEmpty(url)) {
				// A print-card URL that differs from makeUrl() in any way, such as one without the
				// token, is stopped and replaced by the token URL; an exact match is let through,
				// so the reload does not redirect again.
				if (url.startsWith(UrlConfig.getWebPath(UrlConfig.PRINTCARD_URL)) && !url.equals(makeUrl())) {
					view.stopLoading();
					view.loadUrl(makeUrl());
				}
				else if (url.contains("createorder")) {
					view.stopLoading();
					// For ".../createorder?orderId=42", lastIndexOf finds "orderId=" and +8 skips
					// its eight characters, so "42" is passed on as the order id.
					PaymentListener.startPaymentActivity(PrintCardActivity.this, url.substring(url.lastIndexOf("orderId=") + 8));
				}
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!TextUtils.isEmpty(url)) {
				if (url.contains("createorder")) {
					view.stopLoading();
					PaymentListener.startPaymentActivity(PrintCardActivity.this, url.substring(url.lastIndexOf("orderId=") + 8));
				} else {
					view.loadUrl(url);
				}
			}
			// Returning true stops the WebView from following the link by itself; ordinary links
			// are loaded through view.loadUrl, whose page start then passes through onPageStarted
			// above.
			return true;
		}
	};
}
