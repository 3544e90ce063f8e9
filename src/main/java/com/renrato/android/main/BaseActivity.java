/*
 * Abstract base for screens that share a title bar. onCreate inflates the layout the subclass
 * returns from getLayout, then ensureUi binds the title text and the four left and right action
 * views, so every setter below assumes ensureUi has already run. Each side has an image action and
 * a text button, and the setters show one of them while setting the other to GONE. When
 * isAddActivity is true the instance is registered with ActivityUtil in onCreate and removed in
 * onDestroy, and onResume and onPause report page start and end to MobclickAgent.
 */
package com.renrato.android.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.location.Localization;
import com.renrato.android.util.ActivityUtil;
import com.renrato.error.BaseException;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity {

	/**
	 * Taken from the application in onCreate; subclasses use it to look up user-facing text by
	 * key.
	 */
	protected Localization localization;
	/**
	 * Points at this activity, so anonymous listeners and callbacks in subclasses can use it as a
	 * Context.
	 */
	protected Activity context;

	protected ImageView leftActionView;
	protected Button leftButtonAction;
	protected TextView title;
	protected ImageView rightActionView;
	protected Button rightButtonAction;
	/**
	 * Read in both onCreate and onDestroy, so it must keep one value for the whole lifetime for
	 * the add and the remove to pair up; a subclass can only opt out before super.onCreate runs,
	 * for example through a field initializer.
	 */
	protected boolean isAddActivity = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localization = MingxinpianApp.getLocalization();
		context = this;
		// A getLayout of 0 skips both setContentView and ensureUi, which leaves every title-bar
		// field null, so none of the setters below may be called in that case.
		if (getLayout() != 0) {
			setContentView(getLayout());
			try {
				ensureUi();
			} catch (BaseException e) {
				e.printStackTrace();
			}
		}
		if (isAddActivity) {
			ActivityUtil.addActivity(this);
		}
	}

	protected void onResume() {
		super.onResume();
		// The page key is the runtime class name, so each subclass is reported separately; onPause
		// ends the page under the same key.
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}

	/**
	 * Looks the title-bar views up by fixed ids, so any layout from getLayout must contain
	 * R.id.title, whose text comes from getActivityTitle, and the four title action ids.
	 * Subclasses override this, call super first, then bind their own views.
	 */
	protected void ensureUi() throws BaseException {
		title = (TextView) findViewById(R.id.title);
		title.setText(getActivityTitle());
		leftActionView = (ImageView) findViewById(R.id.title_left_action);
		leftButtonAction = (Button) findViewById(R.id.title_left_button);
		rightActionView = (ImageView) findViewById(R.id.title_right_action);
		rightButtonAction = (Button) findViewById(R.id.title_right_button);
	}

	protected void setLeftActionVisible(boolean isVisible) {
		leftActionView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		leftButtonAction.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	protected void setLeftAction(int actionRes,
			OnClickListener onClickListener) {
		leftActionView.setVisibility(View.VISIBLE);
		leftButtonAction.setVisibility(View.GONE);
		leftActionView.setImageResource(actionRes);
		leftActionView.setOnClickListener(onClickListener);
	}

	/**
	 * Unlike the other overload, this changes no visibility and puts no listener on the image;
	 * when enableFinish is true the back handler is attached to leftButtonAction, not to the
	 * image.
	 */
	protected void setLeftAction(int actionRes, boolean enableFinish) {
		leftActionView.setImageResource(actionRes);
		if (enableFinish) {
			enableFinishOnBack();
		}
	}

	/**
	 * Has the same effect as setRightActionVisible: both right-side views are shown or hidden
	 * together.
	 */
	protected void setRightButtonActionVisible(boolean isVisible) {
		rightActionView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		rightButtonAction.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	protected void setLeftButtonAction(String actionTitle,
			OnClickListener onClickListener) {
		leftActionView.setVisibility(View.GONE);
		leftButtonAction.setVisibility(View.VISIBLE);
		leftButtonAction.setText(actionTitle);
		leftButtonAction.setOnClickListener(onClickListener);
	}

	/**
	 * Resolves the string resource, then uses the String overload, which also switches the left
	 * side to the text button.
	 */
	protected void setLeftButtonAction(int actionTitleRes,
			OnClickListener onClickListener) {
		setLeftButtonAction(getString(actionTitleRes), onClickListener);
	}

	/**
	 * Affects only the left text button; the left image action keeps its state.
	 */
	protected void setLeftButtonActionEnabled(boolean enabled) {
		leftButtonAction.setEnabled(enabled);
	}

	protected void setRightActionVisible(boolean isVisible) {
		rightActionView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		rightButtonAction.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	protected void setRightAction(int actionRes,
			OnClickListener onClickListener) {
		rightActionView.setVisibility(View.VISIBLE);
		rightButtonAction.setVisibility(View.GONE);
		rightActionView.setImageResource(actionRes);
		rightActionView.setOnClickListener(onClickListener);
	}

	protected void setRightButtonAction(String actionTitle,
			OnClickListener onClickListener) {
		rightActionView.setVisibility(View.GONE);
		rightButtonAction.setVisibility(View.VISIBLE);
		rightButtonAction.setText(actionTitle);
		rightButtonAction.setOnClickListener(onClickListener);
	}

	protected void setRightButtonAction(int actionTitleRes,
			OnClickListener onClickListener) {
		setRightButtonAction(getString(actionTitleRes), onClickListener);
	}

	protected void setRightButtonActionEnabled(boolean enabled) {
		rightButtonAction.setEnabled(enabled);
	}

	protected void setActivityTitle(String title) {
		this.title.setText(title);
	}

	protected abstract int getLayout();

	protected abstract String getActivityTitle();
	
	/**
	 * return false stay
	 */
	protected boolean preFinish(){
		// Asked on every back click wired by enableFinishOnBack, so an override can run checks
		// before deciding whether to close.
		return true;
	}

	/**
	 * Replaces any listener already on leftButtonAction.
	 */
	protected void enableFinishOnBack() {
		OnClickListener onBackClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preFinish()) {
					finish();
				}
			}
		};
		leftButtonAction.setOnClickListener(onBackClickListener);
	}

	@Override
	protected void onDestroy() {
		// Mirrors the registration in onCreate; both depend on isAddActivity.
		if (isAddActivity) {
			ActivityUtil.removeActivity(this);
		}
		super.onDestroy();
	}

}
