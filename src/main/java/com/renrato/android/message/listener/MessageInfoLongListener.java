/*
 * Handles long presses on message rows. For every message type except chat messages, it shows a
 * dialog of removal options. Picking the first option deletes that message's database row by its
 * messageId and then passes the message to a DeleteMessageInfo callback, so the owner can drop it
 * from its list.
 */
package com.renrato.android.message.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.message.constan.MessageConstan;
import com.renrato.android.message.entity.MessageEntityInfo;
import com.renrato.android.util.TextUtil;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

public class MessageInfoLongListener implements View.OnLongClickListener {

	private DeleteMessageInfo callBack;

	public MessageInfoLongListener(DeleteMessageInfo callBack) {
		this.callBack = callBack;
	}

	@Override
	public boolean onLongClick(View v) {
		MessageEntityInfo messageInfo = (MessageEntityInfo) v.getTag();
		// Chat messages return false, which leaves the long press unconsumed; the other types
		// return true after showing the dialog.
		if (messageInfo.getType() != MessageConstan.message) {
			new AlertDialog.Builder(v.getContext())
					.setItems(
							TextUtil.getRemoveMessageInfoOptions(),
							new OnRemoveMesssageInfoClicked(messageInfo,
									callBack, v.getContext())).create().show();
			return true;
		}
		return false;
	}

	/**
	 * Called after the database row has been removed, so the caller can update its in-memory list.
	 */
	public interface DeleteMessageInfo {
		public void delete(MessageEntityInfo messageInfo);
	}

	private class OnRemoveMesssageInfoClicked implements DialogInterface.OnClickListener {

		private MessageEntityInfo messageInfo;
		private DeleteMessageInfo deleteCallBack;
		@SuppressWarnings("unused")
		private Context context;

		public OnRemoveMesssageInfoClicked(MessageEntityInfo messageInfo,
				DeleteMessageInfo deleteCallBack, Context context) {
			this.messageInfo = messageInfo;
			this.deleteCallBack = deleteCallBack;
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the option at index 0 does anything; picking any other option just closes the
			// dialog.
			switch (which) {
			case 0:
				try {
					MingxinpianApp.dbUtils.delete(MessageEntityInfo.class,
							WhereBuilder.b("messageId", "=",
									messageInfo.getMessageId()));
					// The callback runs only when the delete did not throw, so on a DbException
					// the list keeps showing the message.
					if (deleteCallBack != null)
						deleteCallBack.delete(messageInfo);
				} catch (DbException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}

		}
	}
}
