/*
 * Shows the comment block for one feed entry. The constructors inflate a layout holding a send
 * button and a row container, and setContent rebinds both to a SpeakChildBean. The button gets the
 * bean and its list position as tags, plus a new SendCommentListener wrapping the caller's
 * callback. The container is refilled with one CommonContentView per CommentInfo whose liked flag
 * is not 1. setContent clears the container first, so the view can be rebound many times without
 * rows piling up.
 */
package com.renrato.android.dynamic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renrato.android.R;
import com.renrato.android.dynamic.listener.DynamicCmmentListener;
import com.renrato.android.dynamic.listener.SendCommentListener;
import com.renrato.android.dynamic.req.CommentInfo;
import com.renrato.android.dynamic.req.SpeakChildBean;

import java.util.List;

/**
 * Inflates a layout with a send button and a container for comment rows. setContent must run
 * before the button does anything, because the listener and tags are attached only there.
 */
public class CommentView extends RelativeLayout {
	private Context context;
	private Button sendCommentBt;

	private LinearLayout sendCommentLayout;
	public CommentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CommentView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Every constructor calls this. Inflating with a null parent ignores the root's layout_*
	 * attributes, and the inflated tree then becomes this view's child.
	 */
	public void initView(Context context) {
		
		this.context = context;
		
		View view = LayoutInflater.from(context).inflate(R.layout.dynamic_main_item_comment_layout, null);
		sendCommentBt = (Button) view.findViewById(R.id.course_comment_popupwindow_commit);
		
		sendCommentLayout = (LinearLayout) view.findViewById(R.id.dynamic_main_comment_layout);
		addView(view);
	}


	public void setContent(SpeakChildBean bean, int position,DynamicCmmentListener.DynamicCommentCallBack commentCallBack) {
		// Removes rows from any earlier bind. Without this, rebinding would show old comments
		// above the new ones.
		sendCommentLayout.removeAllViews();
		
		// The plain tag and the keyed tag are separate slots, so the listener can read both the
		// bean and the position.
		sendCommentBt.setTag(bean);
		sendCommentBt.setTag(R.id.dynamic_position_id, position);
		
		// A new listener is made on each bind, so clicks always go to the most recent callback.
		SendCommentListener listener = new SendCommentListener(commentCallBack);
		sendCommentBt.setOnClickListener(listener);
		
		List<CommentInfo> result = bean.getCommentInfos();
		// The button is already wired at this point, so an entry with no comments can still send
		// one.
		if (result == null || result.isEmpty()) {
			return;
		}

		for (CommentInfo commentInfo : result) {

			// liked entries are not shown as comments
			if(commentInfo.getLiked() == 1){
				continue;
			}
			
			// Each row is a new view; rows from earlier binds are not reused.
			CommonContentView commView = new CommonContentView(context);

			commView.setContent(commentInfo);

			sendCommentLayout.addView(commView);
		}
	}
}
