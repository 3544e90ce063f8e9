package com.renrato.android.dynamic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.renrato.android.dynamic.listener.InputStatus;

/**
 * Root layout of a screen whose window resizes for the soft keyboard. It shrinks when the keyboard
 * opens and grows back when it closes, and tells the listener which happened.
 */
public class InputRelativeLayout extends RelativeLayout {
	private InputStatus inputHideListener;
	private boolean isShow;

	public InputRelativeLayout(Context context) {
		super(context);
	}

	public InputRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InputRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setInputHideListener(InputStatus inputHideListener) {
		this.inputHideListener = inputHideListener;
	}

	/**
	 * Whether the keyboard is open.
	 */
	public boolean isShow() {
		return isShow;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old height 0) and width changes are not keyboard moves.
		if (oldh == 0 || w != oldw || h == oldh) {
			return;
		}
		if (h < oldh) {
			isShow = true;
			if (inputHideListener != null) {
				inputHideListener.show();
			}
		} else {
			isShow = false;
			if (inputHideListener != null) {
				inputHideListener.hide();
			}
		}
	}
}
