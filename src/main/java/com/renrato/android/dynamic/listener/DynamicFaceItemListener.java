/*
 * One shared click listener opens the card view screen for the identity id held as the clicked
 * view's Integer tag; a missing tag is passed on as the string "null".
 */
package com.renrato.android.dynamic.listener;

import android.view.View;

import com.renrato.android.CardViewActivity;

public class DynamicFaceItemListener implements View.OnClickListener {
	private static DynamicFaceItemListener listener = new DynamicFaceItemListener();
	
	private DynamicFaceItemListener() {}
	
	public static DynamicFaceItemListener getInstance() {
		return listener;
	}
	
	@Override
	public void onClick(View arg0) {
		Integer identityId = (Integer) arg0.getTag();
		CardViewActivity.startCardViewActivity(arg0.getContext(), 
				String.valueOf(identityId), false, null, null, null);
	}

}
