package com.renrato.android.group.listener;

import android.app.Activity;
import android.view.View;

import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.bean.CircleEntity;

/**
 * A singleton with one activity slot, shared by every caller. Clicks do nothing until setActivity
 * has been called, and they use the last activity set.
 */
public class CircleInfoListener implements View.OnClickListener {

	private CircleInfoListener() {
	}

	private static CircleInfoListener circleListener = new CircleInfoListener();

	public static CircleInfoListener getInstance() {
		return circleListener;
	}

	private Activity context;

	public void setActivity(Activity context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {

		if (context != null) {
			// The view's plain tag must be the CircleEntity to open.
			CircleEntity info = (CircleEntity) v.getTag();
			CircleInfoActivity.startCircleInfoActivity(context, info);
		}
	}

}
