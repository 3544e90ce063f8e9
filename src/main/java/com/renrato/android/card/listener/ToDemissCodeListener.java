/*
 * Opens QuickMarkActivity for the item in the clicked view's tag, choosing the identity or circle
 * overload by the tag's runtime type.
 */
package com.renrato.android.card.listener;

import android.view.View;

import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.type.IdentityInfo;

public class ToDemissCodeListener implements View.OnClickListener {

	/**
	 * Holds no state, so one shared instance serves every view.
	 */
	private static ToDemissCodeListener listener = new ToDemissCodeListener();

	private ToDemissCodeListener() {

	}

	public static ToDemissCodeListener getInstance() {
		return listener;
	}

	@Override
	public void onClick(View v) {
		// Any other tag, including null, is ignored.
		if (v.getTag() instanceof IdentityInfo) {
			IdentityInfo indentityInfo = (IdentityInfo) v.getTag();
			QuickMarkActivity.startActivity(v.getContext(), indentityInfo);
		} else if (v.getTag() instanceof CircleEntity) {
			CircleEntity circleEntity = (CircleEntity) v.getTag();
			QuickMarkActivity.startActivity(v.getContext(), circleEntity);
		}
	}
}
