/*
 * Shows one image inside the shared web page screen, with zoom on and a black background. The
 * image URL comes from the intent extra image_url. A title-bar button saves the image to external
 * storage.
 */
package com.renrato.android;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.renrato.android.task.DownloadImageTask;
import com.renrato.android.util.WidgetUtil;

public class ViewImageActivity extends WebPageActivity {
	private LinearLayout emptyView;
	private String imageUrl;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overrides the base settings made in ensureUi, which runs inside super.onCreate, so
		// normal caching and zoom come back on for image viewing.
		WebSettings ws = getWebView().getSettings();
		ws.setCacheMode(WebSettings.LOAD_NORMAL);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setJavaScriptEnabled(true);

		getWebView().setBackgroundColor(Color.BLACK);
		// The URL is HTML-escaped so quotes cannot end the src attribute; a null URL becomes the
		// text null.
		getWebView().loadDataWithBaseURL(null,
				"<center><img src=\"" + TextUtils.htmlEncode(String.valueOf(makeUrl())) + "\"></center>", "text/html",
				"utf-8", null);
	}

	protected int getLayout() {
		return R.layout.view_image_activity;
	}

	protected void setWebViewParams(CookieManager cookieManager) {

	}

	protected void ensureUi() {
		// Must be set before super.onCreate reaches setWebViewCookie, which asks makeUrl for the
		// cookie URL.
		imageUrl = getIntent().getStringExtra("image_url");
		super.ensureUi();
		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setRightButtonAction("发布", onSaveClickListener);
		emptyView = (LinearLayout) findViewById(R.id.empty_view);
	}

	protected void onLoadComplete() {
		super.onLoadComplete();
		emptyView.setVisibility(View.GONE);
	}

	@Override
	protected String makeUrl() {
		return imageUrl;
	}

	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (webView.canGoBack()) {
				webView.goBack();
				back();
			} else {
				finish();
			}
		}
	};

	private View.OnClickListener onSaveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Downloading needs mounted external storage; otherwise only a toast is shown.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				new DownloadImageTask(ViewImageActivity.this, imageUrl).execute();
			} else {
				WidgetUtil.ToastMessage(ViewImageActivity.this, "无法保存到SD卡中");
			}
		}
	};

}
