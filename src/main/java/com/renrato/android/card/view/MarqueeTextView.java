/*
 * A single-line TextView that scrolls overlong text as a never-ending marquee. It reports itself
 * as focused at all times, so the scrolling runs without real focus.
 */
package com.renrato.android.card.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context) {
		this(context, null);
		setMarqueeTextViewAttr();
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMarqueeTextViewAttr();
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMarqueeTextViewAttr();
	}

	private void setMarqueeTextViewAttr() {
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A limit of -1 makes the marquee repeat forever.
		this.setMarqueeRepeatLimit(-1);

	}

	// 始终视为获得焦点，使跑马灯持续滚动
	@Override
	public boolean isFocused() {
		return true;
	}
}
