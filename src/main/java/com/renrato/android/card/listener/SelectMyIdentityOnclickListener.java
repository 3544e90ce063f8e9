/*
 * Uses the same static-singleton pattern as CollectFriendsOnClickListener. onClick first calls
 * success on the stored callback, then opens the identity-or-circle selection screen with the
 * stored share values. Each getInstance call overwrites the shared static values for every holder
 * of the single instance.
 */
package com.renrato.android.card.listener;

import android.view.View;

import com.renrato.android.group.activity.SelectIndetityOrCircle;

public class SelectMyIdentityOnclickListener implements View.OnClickListener {

	private static ShareListener.ShareType shareType;
	private static String shareUserId;
	private static String shareContent;
	private static SelectMyIdentityOnclickListener listener = new SelectMyIdentityOnclickListener();
	private static CollectFriendsOnClickListener.ShareEndCallBack endCallBack;

	private SelectMyIdentityOnclickListener() {
		
	}
	
	public static SelectMyIdentityOnclickListener getInstance(ShareListener.ShareType type, String shareContentOrUserId, String content, CollectFriendsOnClickListener.ShareEndCallBack callBack) {
		shareType = type;
		shareUserId = shareContentOrUserId;
		shareContent = content;
		endCallBack = callBack;
		return listener;
	}
	

	@Override
	public void onClick(View view) {
		// success runs before the screen is started, and a null callback is skipped.
		if(endCallBack != null) {
			endCallBack.success();
		}
	    SelectIndetityOrCircle.startShareFriendActivity(view.getContext(), shareType, shareUserId, shareContent, SelectMyIdentityOnclickListener.endCallBack);
	}
}
