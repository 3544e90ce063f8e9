/*
 * Click handler that opens the collect-identity share screen with share settings kept in static
 * fields. getInstance writes the share type, the user id or content, the content and the end
 * callback, then returns the one shared instance. onClick later passes those values to
 * SelectCollectIdentity. Every caller gets the same object, so each getInstance call replaces the
 * values seen by all earlier holders.
 */
package com.renrato.android.card.listener;

import android.view.View;

import com.renrato.android.group.activity.SelectCollectIdentity;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.type.IdentityInfo;

/**
 * Description: 收录到好友圈
 * 
 */
public class CollectFriendsOnClickListener implements View.OnClickListener {

	private static ShareListener.ShareType shareType;
	private static String shareUserId;
	private static String shareContent;
	private static CollectFriendsOnClickListener listener = new CollectFriendsOnClickListener();
	private static ShareEndCallBack endCallBack;

	private CollectFriendsOnClickListener() {
		
	}
	
	public static CollectFriendsOnClickListener getInstance(ShareListener.ShareType type, String shareContentOrUserId, String content, ShareEndCallBack callBack) {
		shareType = type;
		shareUserId = shareContentOrUserId;
		shareContent = content;
		endCallBack = callBack;
		return listener;
	}
	

	@Override
	public void onClick(View view) {
		SelectCollectIdentity.startShareFriendActivity(view.getContext(), shareType, shareUserId, shareContent, CollectFriendsOnClickListener.endCallBack);
		

	}
	/**
	 * Callbacks handed on to the share screen; this class never calls them itself.
	 */
	public interface ShareEndCallBack{
		public void success();
		public void shareDynamic(int flag,CircleEntity entity);
		public void shareDynamic(int flag,IdentityInfo user);
	}
}
