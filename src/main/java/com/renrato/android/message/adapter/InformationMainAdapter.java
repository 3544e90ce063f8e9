/*
 * Turns a list of MessageEntityInfo into rows of a message list, each showing an avatar, an unread
 * marker, a name, a formatted date and the content text. Each row's container carries its entity
 * as a tag, which is how the shared click listener and the supplied long-press listener find the
 * message they act on. The constructor points the singleton MessageInfoListener at the given
 * activity, so the adapter built most recently decides which activity click handling uses.
 */
package com.renrato.android.message.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.message.activity.InformationActivity;
import com.renrato.android.message.entity.MessageEntityInfo;
import com.renrato.android.message.listener.MessageInfoListener;
import com.renrato.android.message.listener.MessageInfoLongListener;
import com.renrato.android.util.MessageDateUtils;

import java.util.List;

public class InformationMainAdapter extends BaseAdapter {

	private List<MessageEntityInfo> messageInfos;
	private LayoutInflater inflater;
	private MessageInfoListener messageInfoListener;
	private MessageInfoLongListener messageInfoLongListener;

	/**
	 * The list is held by reference, so changes the caller makes to it appear on the next refresh.
	 */
	public InformationMainAdapter(InformationActivity context,
			List<MessageEntityInfo> messageInfos,
			MessageInfoLongListener messageInfoLongListener) {
		this.messageInfos = messageInfos;
		inflater = LayoutInflater.from(context);
		messageInfoListener = MessageInfoListener.getInstance(); 
		messageInfoListener.setActivity(context);
		this.messageInfoLongListener = messageInfoLongListener;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows; getItem has no such guard and must only be called with
		// a position below this count.
		return messageInfos != null ? messageInfos.size() : 0;
	}

	@Override
	public MessageEntityInfo getItem(int position) {
		return this.messageInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so it changes whenever items shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is offered and otherwise inflates a fresh one with no
		// parent; the child views are looked up again on every call.
		convertView = convertView == null ? inflater.inflate(
				R.layout.message_main_item_layout, null) : convertView;
		ImageView avantarView = (ImageView) convertView
				.findViewById(R.id.group_avantar_view);
		ImageView newIcon = (ImageView) convertView
				.findViewById(R.id.new_icon_view);
		TextView circleName = (TextView) convertView
				.findViewById(R.id.circle_name);
		TextView messageDateTextView = (TextView) convertView
				.findViewById(R.id.message_date);
		TextView messageInfoTextView = (TextView) convertView
				.findViewById(R.id.message_info);
		RelativeLayout messageItem = (RelativeLayout) convertView
				.findViewById(R.id.message_main_item);
 
		MessageEntityInfo messageInfo = getItem(position);
		// Both branches set the visibility because a recycled row still carries the marker state
		// of the message it last showed.
		if (messageInfo.isRead()) {
			newIcon.setVisibility(View.GONE);
		}else {
			newIcon.setVisibility(View.VISIBLE);
		}
		// A logo address is loaded from the network; otherwise a message of type 5 whose content
		// id is "1" gets the app logo and every other message gets the default user icon.
		if (!TextUtils.isEmpty(messageInfo.getLogo())) {
			MingxinpianApp.getFinalBitmap().display(avantarView, messageInfo.getLogo());
		}else {
			if (messageInfo.getType() == 5 && "1".equals(messageInfo.getContentId())) {
				avantarView.setImageResource(R.drawable.renrato_new_logo);
			}else
				avantarView.setImageResource(R.drawable.default_user_icon_xs);
		}
		messageDateTextView.setText(MessageDateUtils.getInstance()
				.getMessageShowTime(messageInfo.getDate()));
		circleName.setText(messageInfo.getName());
		// The click and long-press listeners both read the message back from this tag.
		messageItem.setTag(messageInfo);
		messageItem.setOnClickListener(messageInfoListener);
		messageItem.setOnLongClickListener(messageInfoLongListener);
		messageInfoTextView.setText(messageInfo.getContent()); 
		return convertView;
	}
}
