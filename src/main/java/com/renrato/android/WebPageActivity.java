/*
 * Base screen that shows web content in a WebView under a title bar, whose left and right slots
 * subclasses fill with icons or buttons. onCreate sets the layout, builds the UI and WebView
 * settings in ensureUi, then writes cookies for makeUrl, so subclasses must have their URL ready
 * by the end of ensureUi. Link taps are routed to phone, mail, card pages, a subclass hook or the
 * same WebView, and the back key walks the WebView history first. Page loads can be awaited
 * through a lock that the chrome client notifies at full progress, and web file choosers are
 * answered with a gallery pick.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrato.android.action.CallAction;
import com.renrato.android.action.MailToAction;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.location.Localization;
import com.renrato.android.main.MainActivity;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.WidgetUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.apache.http.NameValuePair;

public abstract class WebPageActivity extends Activity {
	private ImageView leftActionView;
	private Button leftButtonAction;
	private Button finishButtonAction;
	private ImageView rightActionView;
	private Button rightButtonAction;

	protected Activity context;
	protected TextView mTitle;
	protected com.renrato.android.widget.WebView webView;
	protected String webUrl;
	protected boolean isWebStore;
	protected Localization localization;

	protected String addFriendsCircleId;
	protected String addFriendsCircleName;

	/**
	 * Held between openFileChooser and onActivityResult; the page waits until this callback
	 * receives a Uri or null.
	 */
	protected ValueCallback<Uri> mUploadMessage;

	public void selectImage() {
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		// Request code 4 is matched in onActivityResult.
		startActivityForResult(i, 4);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localization = MingxinpianApp.getLocalization();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		context = this;
		// A subclass returning 0 skips both the layout and ensureUi, so no widgets or WebView are
		// set up.
		if (getLayout() != 0) {
			setContentView(getLayout());
			ensureUi();
		}
		// Runs after ensureUi so that subclasses which read their URL from the intent there return
		// it from makeUrl here.
		setWebViewCookie();
		// Paired with removeActivity in onDestroy.
		ActivityUtil.addActivity(this);
	}

	protected void ensureUi() {
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(getActivityTitle());
		leftActionView = (ImageView) findViewById(R.id.title_left_action);
		leftButtonAction = (Button) findViewById(R.id.title_left_button);
		finishButtonAction = (Button) findViewById(R.id.common_title_off_page);
		rightActionView = (ImageView) findViewById(R.id.title_right_action);
		rightButtonAction = (Button) findViewById(R.id.title_right_button);
		webView = (com.renrato.android.widget.WebView) findViewById(R.id.web);
		webView.setWebChromeClient(webChromeClient);
		webView.setVerticalScrollBarEnabled(isVertialScrollBarEnabled());
		WebSettings s = webView.getSettings();
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setJavaScriptEnabled(true);
		s.setBuiltInZoomControls(false);
		s.setSupportZoom(false);
		s.setSavePassword(false);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
				// For example, a page at path/a.html whose title is a.html leaves mTitle
				// unchanged.
				if (view.getTitle() != null) {
					if (!url.endsWith(view.getTitle())) {// 如果url不以title结尾说明title并不是由url访问而来
						mTitle.setText(view.getTitle());
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every URL is handled here and true is returned, so the WebView never loads a
				// link on its own. A non-empty URL is recorded in webUrl and reveals the button
				// that finishes the screen. It is then tried in order as a phone call, mail, card
				// page and subclass hook, and finally loaded in this same WebView.
				if (!TextUtils.isEmpty(url)) {

					webUrl = url;
					setLeftFinishAction(true, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
					if (url.startsWith("tel")) {
						new CallAction(context, url).launch();
						return true;
					} else if (url.startsWith("mailto")) {
						new MailToAction(context, url).launch();
						return true;
					} else if (startIndeityInfo(url) || shouldUrlLoading(view, url)) {
						return true;
					} else {
						view.loadUrl(url);
						return true;
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}
		});

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are handed to another app through ACTION_VIEW; if no app can take the
				// link, startActivity throws and a second toast is shown.
				WidgetUtil.ToastMessage(context, "正在为您跳转...");
				try {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
					WidgetUtil.ToastMessage(context, "没有找到可以打开链接的程序");
				}
			}
		});
	}

	protected boolean startIndeityInfo(String url) {
		boolean flag = false;
		// Example: for path?x=1&id=42 the part before ? is compared with the configured card page
		// path, and the text after the last id= gives 42.
		int queryIndex = url.indexOf("?");
		// 没有查询参数的链接不是名片页面
		if (queryIndex < 0) {
			return false;
		}
		String UrlPath = url.substring(0, queryIndex);
		if (UrlPath.equals(UrlConfig.getWebPath(UrlConfig.IDENTITY_WEB_INFO))) {
			String identityId = url.substring(url.lastIndexOf("id=") + 3);
			// An empty circle name or circle id is passed as null.
			CardViewActivity.startCardViewActivity(context, identityId, false, null,
					TextUtils.isEmpty(addFriendsCircleName) ? null : addFriendsCircleName,
					TextUtils.isEmpty(addFriendsCircleId) ? null : addFriendsCircleId);
			flag = true;
		}
		return flag;
	}

	/**
	 * Hook run after each in-page back step; it does nothing here.
	 */
	protected void back() {
	}

	/**
	 * 模拟返回键，保持网站内浏览
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down of Back is handled, so holding the key does not walk several
		// pages back.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			if (webView.canGoBack()) {
				webView.goBack();
				back();
			} else if (isWebStore) {
				Intent intent2 = new Intent(context, MainActivity.class);
				startActivity(intent2);
				ActivityUtil.removeAllActivity();
			} else {
				finish();
			}
			// Back is consumed in every branch.
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	public void setTitleName() {
		mTitle.setText(getActivityTitle());
	}

	protected boolean isVertialScrollBarEnabled() {
		return false;
	}

	protected void onLoadComplete() {
	}

	protected boolean shouldUrlLoading(WebView webView, String url) {
		return false;
	}

	protected int getLayout() {
		return R.layout.web_page_activity;
	}

	public void loadUrl(String url, NameValuePair... params) {
		webUrl = url;
		WidgetUtil.loadUrlInWebView(webView, url, params);
	}

	public void postUrl(String url, NameValuePair... params) {
		WidgetUtil.postUrlInWebView(webView, url, params);
	}

	/**
	 * Blocks the calling thread until onProgressChanged reports 100 and notifies lock; an
	 * interrupt ends the wait early without notice.
	 */
	public void loadUrlSync(String url, NameValuePair... params) {
		loadUrl(url, params);
		waitForLoadComplete();
	}

	public void postUrlSync(String url, NameValuePair... params) {
		postUrl(url, params);
		waitForLoadComplete();
	}

	private void waitForLoadComplete() {
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	private Object lock = new Object();

	protected WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// 100 means the page finished loading: subclasses hide their placeholders in
			// onLoadComplete, and one waiter in waitForLoadComplete is woken.
			if (newProgress == 100) {
				onLoadComplete();
				synchronized (lock) {
					lock.notify();
				}
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Replaces any title set by ensureUi or doUpdateVisitedHistory with the page's own
			// title.
			mTitle.setText(title);
			super.onReceivedTitle(view, title);
		}

		// These overloads match the signatures WebView may call for a file input. All of them end
		// here, ignore the accept type and always open the image gallery.
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			WebPageActivity.this.mUploadMessage = uploadMsg;
			selectImage();
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}
	};

	/**
	 * 向webView提交参数，需要子类重写
	 * 
	 * @param cookieManager
	 *            服务端可在cookie中获取提交的参数
	 */
	protected abstract void setWebViewParams(CookieManager cookieManager);

	/**
	 * 构造返回的Url
	 * 
	 * @return
	 */
	protected abstract String makeUrl();

	public com.renrato.android.widget.WebView getWebView() {
		return this.webView;
	}

	protected String getActivityTitle() {
		return null;
	}

	protected void setLeftActionVisible(boolean isVisible) {
		leftActionView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	protected void setLeftAction(int actionRes, View.OnClickListener onClickListener) {
		leftActionView.setImageResource(actionRes);
		leftActionView.setOnClickListener(onClickListener);
	}

	/**
	 * Also used by shouldOverrideUrlLoading to show this button once the user follows a link.
	 */
	protected void setLeftFinishAction(boolean isVisible, View.OnClickListener onClickListener) {
		if (isVisible)
			finishButtonAction.setVisibility(View.VISIBLE);
		else
			finishButtonAction.setVisibility(View.GONE);
		finishButtonAction.setOnClickListener(onClickListener);

	}

	protected void setLeftButtonAction(String actionTitle, View.OnClickListener onClickListener) {
		// The icon and the text button share the left slot, so the icon is hidden and the button
		// is shown.
		leftActionView.setVisibility(View.INVISIBLE);
		leftButtonAction.setVisibility(View.VISIBLE);
		leftButtonAction.setText(actionTitle);
		leftButtonAction.setOnClickListener(onClickListener);
	}

	protected void setLeftButtonAction(int actionTitleRes, View.OnClickListener onClickListener) {
		setLeftButtonAction(getString(actionTitleRes), onClickListener);
	}

	protected void setLeftButtonActionEnabled(boolean enabled) {
		leftButtonAction.setEnabled(enabled);
	}

	protected void setRightActionVisible(boolean isVisible) {
		rightActionView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	protected void setRightAction(int actionRes, View.OnClickListener onClickListener) {
		rightActionView.setImageResource(actionRes);
		rightActionView.setOnClickListener(onClickListener);
	}

	protected void setRightButtonAction(String actionTitle, View.OnClickListener onClickListener) {
		// Same swap as on the left side, for the right slot.
		rightActionView.setVisibility(View.INVISIBLE);
		rightButtonAction.setVisibility(View.VISIBLE);
		rightButtonAction.setText(actionTitle);
		rightButtonAction.setOnClickListener(onClickListener);
	}

	protected void setRightButtonAction(int actionTitleRes, View.OnClickListener onClickListener) {
		setRightButtonAction(getString(actionTitleRes), onClickListener);
	}

	protected void setRightButtonActionVisible(boolean isVisible) {
		rightButtonAction.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	protected void setRightButtonActionEnabled(boolean enabled) {
		rightButtonAction.setEnabled(enabled);
	}

	private void setWebViewCookie() {
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Marks requests to the makeUrl address with source=android; setWebViewParams can add more
		// before sync writes them out.
		cookieManager.setCookie(makeUrl(), "source=android");
		setWebViewParams(cookieManager);
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * 子页面拦截确认后的返回按钮功能
	 * 
	 * @return 是否退出该页面 如果返回否 则不退出该页面
	 */
	protected boolean preFinish() {
		return true;
	}

	/**
	 * 当点击Back按钮的时候是否执行preFinish方法
	 */
	protected void enableFinishOnBack() {
		// Replaces whatever listener the left text button had; preFinish can veto closing by
		// returning false.
		View.OnClickListener onBackClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (preFinish()) {
					finish();
				}
			}
		};
		leftButtonAction.setOnClickListener(onBackClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityUtil.removeActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking uses the concrete subclass name, so each screen reports separately.
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only replies to selectImage's request code, and only when a page is waiting for a file.
		if (requestCode == 4) {
			if (null == mUploadMessage) {
				return;
			}
			// Cancel or missing data sends null so the page's chooser is released. A picked
			// content Uri becomes a file Uri when MediaStore gives its path, and is passed through
			// as it is otherwise.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			if (result != null) {
				String path = getPath(result);
				mUploadMessage.onReceiveValue(path != null ? Uri.fromFile(new File(path)) : result);
			} else {
				mUploadMessage.onReceiveValue(null);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private String getPath(Uri uri) {
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		// Reads the DATA column of the picked row; a missing column (index -1) or an empty cursor
		// leaves path null.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		}
		return path;
	}
}
