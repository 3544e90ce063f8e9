/*
 * One shared click listener opens a detail screen for a feed item, taking the item's id from the
 * view's default tag and its kind from the dynamic_item_type_id tag.
 */
package com.renrato.android.dynamic.listener;

import android.view.View;

import com.renrato.android.CardViewActivity;
import com.renrato.android.R;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.message.activity.NotificationInfoActivity;
import com.renrato.android.message.activity.VoteInfoActivity;

public class DynamicItemListener implements View.OnClickListener {
	private static DynamicItemListener listener = new DynamicItemListener();
	
	public static DynamicItemListener getInstance() {
		return listener;
	}
	
	private DynamicItemListener() {}

	@Override
	public void onClick(View arg0) {
		String notificationId = (String) arg0.getTag();
		// The type tag is unboxed in each comparison, so it must be set; values outside 1 to 6 do
		// nothing.
		Integer type = (Integer) arg0.getTag(R.id.dynamic_item_type_id);
		if(type == 1) {
			NotificationInfoActivity.startNoticationActivity(arg0.getContext(), notificationId, null);
		} else if(type == 2) {
			// Types 2, 3 and 4 open the same screen and differ only in the type passed through.
			VoteInfoActivity.startNoticationActivity(arg0.getContext(), notificationId, null, type);
		} else if(type == 3) {
			VoteInfoActivity.startNoticationActivity(arg0.getContext(), notificationId, null, type);
		} else if(type == 4) {
			VoteInfoActivity.startNoticationActivity(arg0.getContext(), notificationId, null, type);
		} else if(type == 5) {
			CardViewActivity.startCardViewActivity(arg0.getContext(), notificationId, false, null, null, null);
		} else if(type == 6) {
			CircleInfoActivity.startCircleInfoActivity(arg0.getContext(), notificationId, null);
		}
	}
	
}
