/*
 * One shared click listener opens a dynamic's detail screen. It passes the Integer id from the
 * view's plain tag and the Integer type stored under circle_name_dynamic_id.
 */
package com.renrato.android.group.listener;

import android.view.View;

import com.renrato.android.R;
import com.renrato.android.dynamic.activity.DynamicInfoActivity;

public class CircleDynamicListener implements View.OnClickListener {

	private CircleDynamicListener() {
	}

	private static CircleDynamicListener circleListener = new CircleDynamicListener();

	public static CircleDynamicListener getInstance() {
		return circleListener;
	};

	@Override
	public void onClick(View v) {

		// Both tags must be Integers or the casts throw; a missing tag passes null through.
		Integer id = (Integer) v.getTag();

		Integer textType = (Integer) v.getTag(R.id.circle_name_dynamic_id) ;
		
		DynamicInfoActivity.startNoticationActivity(v.getContext(), id ,textType);
	}

}
