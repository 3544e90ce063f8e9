package com.renrato.android.message.listener;

import android.view.View;

import com.renrato.android.CardViewActivity;
import com.renrato.android.ConversationActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.message.activity.InformationActivity;
import com.renrato.android.message.activity.NotificationInfoActivity;
import com.renrato.android.message.activity.VoteInfoActivity;
import com.renrato.android.message.constan.MessageConstan;
import com.renrato.android.message.entity.MessageEntityInfo;
import com.renrato.android.util.ActivityUtil;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

/**
 * A single shared click handler for message rows. It reads the message from the view tag, marks it
 * read both in memory and in the database, opens a screen chosen by the message type, and then
 * asks the activity to rebuild its list. The activity comes from setActivity, which the adapter
 * constructor calls, so it should be set before any row is clicked.
 */
public class MessageInfoListener implements View.OnClickListener {

	/**
	 * Created eagerly; every row in every list shares this one instance and therefore one activity
	 * field.
	 */
	private static MessageInfoListener instance = new MessageInfoListener();
	private InformationActivity activity;

	public void setActivity(InformationActivity activity) {
		this.activity = activity;
	}

	private MessageInfoListener() {

	}

	public static MessageInfoListener getInstance() {
		return instance;
	}

	@Override
	public void onClick(View v) {
		MessageEntityInfo messageInfo = (MessageEntityInfo) v.getTag();
		int type = messageInfo.getType();
		messageInfo.setRead(true);
		try {
			// Writes only the isRead column, for rows whose messageId matches. If this throws, the
			// navigation and the refresh below are both skipped, because they come after it inside
			// the same try.
			MingxinpianApp.dbUtils.update(
					messageInfo,
					WhereBuilder.b("messageId", "=",
							messageInfo.getMessageId()), "isRead");
			// Chooses the screen by message type. Link shares open nothing, and the vote case
			// passes type 2, which VoteInfoActivity maps to the vote page and title.
			if (type == MessageConstan.personInfo) {
				CardViewActivity.startCardViewActivity(activity,
						messageInfo.getContentId(), false,
						messageInfo.getFromId(), null, null);
			} else if (type == MessageConstan.circleInfo) {
				CircleInfoActivity.startCircleInfoActivity(activity,
						messageInfo.getContentId(), messageInfo.getFromId());
			} else if (type == MessageConstan.notification) {
				NotificationInfoActivity.startNoticationActivity(activity,
						messageInfo.getContentId(), messageInfo.getName());
			} else if (type == MessageConstan.urlInfo) {
				// link shares open nothing

			}

			else if (type == MessageConstan.message) {
				ActivityUtil.startActivity(activity, ConversationActivity.class);
			} else if (type == MessageConstan.vote) {
				VoteInfoActivity.startNoticationActivity(activity,
						messageInfo.getContentId(), messageInfo.getName(),2);
				
			}
			if (activity != null) {
				// Rebuilding the adapter redraws the rows, so the unread marker of the clicked
				// message disappears.
				activity.initAdapter();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
