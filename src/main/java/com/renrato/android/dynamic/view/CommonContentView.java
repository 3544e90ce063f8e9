/*
 * Shows one comment as a single text line, "name: content". The name part is colored and
 * clickable, and a tap opens CardViewActivity with the comment's identity id. initView inflates
 * the row and turns on LinkMovementMethod, which the click span needs to receive taps. Each
 * setContent call builds a new SpannableString and replaces the previous text. Clickable is an
 * inner class so it can use the outer view's context when starting the activity.
 */
package com.renrato.android.dynamic.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.CardViewActivity;
import com.renrato.android.R;
import com.renrato.android.dynamic.req.CommentInfo;
import com.renrato.android.util.ResourceUtil;

/**
 * 添加评论布局
 *
 */
public class CommonContentView extends RelativeLayout {
	private Context context;
	private TextView textView;

	public CommonContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CommonContentView(Context context) {
		super(context);
		initView(context);
	}

	public void initView(Context context) {

		this.context = context;

		View view = LayoutInflater.from(context).inflate(R.layout.dynamic_main_comment_item, null);
		textView = (TextView) view.findViewById(R.id.commont_content);
		// Without this movement method, taps on the ClickableSpan would not reach onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		addView(view);
	}

	public void setContent(CommentInfo commentInfo) {

		// A null comment leaves the text from any earlier call on screen.
		if (commentInfo == null) {
			return;
		}
		String iName = commentInfo.getName();
		String content = commentInfo.getContent();

		StringBuilder builder = new StringBuilder();
		// StringBuilder writes a null content as "null". The name must be non-null, because its
		// length is used to bound the spans below.
		builder.append(iName).append(": ").append(content);

		SpannableString mSSB = new SpannableString(builder.toString());

		int position = 0;
		// The spans cover [0, name length), so only the name is styled. For example "Ann: hi"
		// styles characters 0 to 2, and ": hi" stays plain.
		int length = iName.length();

		mSSB.setSpan(new Clickable(commentInfo.getIdentityId()), position, length,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSSB.setSpan(new ForegroundColorSpan(ResourceUtil.getColor(R.color.dynamic_item_click_color)), position,
				length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		textView.setText(mSSB);

	}

	/**
	 * Each instance holds the identity id of one comment, so every row opens its own commenter.
	 */
	class Clickable extends ClickableSpan {

		private int identityId;

		public Clickable(int identityId) {
			this.identityId = identityId;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Takes the paint's link color and removes the default link underline.
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			// The id goes over as text, and the context is the one stored by initView.
			CardViewActivity.startCardViewActivity(context, String.valueOf(identityId), false,null,null,null);

		}

	}
}
