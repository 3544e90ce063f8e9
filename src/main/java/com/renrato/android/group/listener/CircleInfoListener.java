package com.renrato.android.group.listener;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.bean.CircleEntity;

/**
 * A singleton with one activity slot, shared by every caller and held weakly. Clicks open from
 * the clicked view's activity, or else from the last activity set.
 */
public class CircleInfoListener implements View.OnClickListener {

	private CircleInfoListener() {
	}

	private static CircleInfoListener circleListener = new CircleInfoListener();

	public static CircleInfoListener getInstance() {
		return circleListener;
	}

	private WeakReference<Activity> activityRef;

	public void setActivity(Activity context) {
		this.activityRef = new WeakReference<Activity>(context);
	}

	@Override
	public void onClick(View v) {

		Activity context = v.getContext() instanceof Activity ? (Activity) v.getContext()
				: activityRef == null ? null : activityRef.get();
		if (context != null) {
			// The view's plain tag must be the CircleEntity to open.
			CircleEntity info = (CircleEntity) v.getTag();
			CircleInfoActivity.startCircleInfoActivity(context, info);
		}
	}

}
