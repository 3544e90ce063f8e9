/*
 * One shared click listener opens the circle management screen. It passes the circle id from the
 * view's plain tag plus type, name, creator identity id and role from keyed tags, all read as
 * Strings.
 */
package com.renrato.android.group.listener;

import android.view.View;

import com.renrato.android.R;
import com.renrato.android.group.activity.ManagerCircleActivity;

public class CircleMemberListener implements View.OnClickListener {

	private CircleMemberListener() {
	}

	private static CircleMemberListener circleListener = new CircleMemberListener();

	public static CircleMemberListener getInstance() {
		return circleListener;
	};

	@Override
	public void onClick(View v) {

		// Every tag must be a String or its cast throws; a missing tag passes null. The name key
		// is the one CircleDynamicListener reads as an Integer.
		String id = (String) v.getTag();

		String type = (String) v.getTag(R.id.circle_type_id);

		String name = (String) v.getTag(R.id.circle_name_dynamic_id);

		String creatorIdentityId = (String) v.getTag(R.id.circle_create_identity_id);
		String role = (String) v.getTag(R.id.circle_main_role_id);

		ManagerCircleActivity.startManagerCircle(v.getContext(), id, name, type,creatorIdentityId,role);
	}

}
