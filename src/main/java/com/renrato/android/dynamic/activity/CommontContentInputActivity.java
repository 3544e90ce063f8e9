/*
 * Shows a comment input view as its own screen and finishes when the surrounding input layout
 * reports it has hidden. The caller's CommentListener reaches the view through a static field that
 * startActivity sets before launching. While the input is showing, a touch-down outside it hides
 * the keyboard instead of being dispatched.
 */
package com.renrato.android.dynamic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.renrato.android.R;
import com.renrato.android.dynamic.listener.CommentListener;
import com.renrato.android.dynamic.listener.InputStatus;
import com.renrato.android.dynamic.view.InputContnetView;
import com.renrato.android.dynamic.view.InputRelativeLayout;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.CommonUtils;

public class CommontContentInputActivity extends BaseActivity {

	private InputContnetView inputContnetView;
	private InputRelativeLayout inputRelativeLayout;

	@Override
	protected int getLayout() {
		return R.layout.course_content_input_layout;
	}

	@Override
	protected String getActivityTitle() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputContnetView = (InputContnetView) findViewById(R.id.course_input_content);
		inputContnetView.setVisibility(View.VISIBLE);
		inputContnetView.setVistShow();
		inputContnetView.setListener(listener);
		inputRelativeLayout = (InputRelativeLayout) findViewById(R.id.input_relative);
		inputRelativeLayout.setInputHideListener(new InputStatus() {
			@Override
			public void show() {
			}

			@Override
			public void hide() {
				finish();
			}
		});
	}

	/**
	 * Being static, one listener is shared by all instances, and the latest startActivity call
	 * wins. It must be set before onCreate passes it to the view.
	 */
	private static CommentListener listener;

	public static void startActivity(Context context, CommentListener listener) {
		Intent intent = new Intent(context, CommontContentInputActivity.class);
		CommontContentInputActivity.listener = listener;
		context.startActivity(intent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A matching ACTION_DOWN is consumed by returning true, so views underneath never receive
		// it. Every other event goes through normal dispatch.
		boolean flag = true;
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& CommonUtils.isShouldHideInput(ev, inputContnetView) && inputRelativeLayout.isShow()) {
			CommonUtils.hideInputMethod(context, inputRelativeLayout);
		} else {
			flag = super.dispatchTouchEvent(ev);
		}
		return flag;
	}
}
