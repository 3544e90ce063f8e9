package com.renrato.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own WebView, declared in the web page layouts. Its users (WebPageActivity and the
 * screens built on it) call only members of android.webkit.WebView, so it adds nothing to it.
 */
public class WebView extends android.webkit.WebView {

	public WebView(Context context) {
		super(context);
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
