/*
 * Comment input bar: an inflated layout with a text field and a commit button that passes trimmed,
 * non-empty text to a registered CommentListener. setShow and setHide change this view's
 * visibility and focus. setVistShow and setVistHide leave visibility alone and only move focus,
 * the soft keyboard, the text and the hint.
 */
package com.renrato.android.dynamic.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.renrato.android.R;
import com.renrato.android.dynamic.listener.CommentListener;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.WidgetUtil;

/**
 * @Class InputContnetView.java
 * @Description: 输入对话框
 */
public class InputContnetView extends RelativeLayout {

	private EditText contentEt;
	/**
	 * Optional; when it is null, a commit still clears the field, but nothing receives the text.
	 */
	private CommentListener listener;
	private Context context;

	public InputContnetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public InputContnetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public InputContnetView(Context context) {
		super(context);
		initView(context);
	}

	public void initView(Context mContext) {
		this.context = mContext;
		View mainView = LayoutInflater.from(context).inflate(
				R.layout.course_comment_popupwindow, null);
		contentEt = (EditText) mainView
				.findViewById(R.id.course_comment_popupwindow_content);
		Button commitBt = (Button) mainView
				.findViewById(R.id.course_comment_popupwindow_commit);
		commitBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is trimmed first, so input of only spaces counts as empty and just
				// shows a toast.
				String str = getContent();
				if (TextUtils.isEmpty(str)) {
					WidgetUtil.ToastMessage(context, "请输入内容");
				} else {
					CommonUtils.hideInputMethod(context, contentEt);
					if (listener != null) {
						listener.submit(str);
					}
					// Clears the text and hint after submitting, but this view itself stays
					// visible.
					setVistHide();
				}
			}
		});
		addView(mainView);
	}

	public void setListener(CommentListener listener) {
		this.listener = listener;
	}

	public String getContent() {
		return contentEt.getText().toString().trim();
	}

	public void setHintStr(String str) {
		contentEt.setHint(str);
	}

	public void setShow() {
		this.setVisibility(View.VISIBLE);
		contentEt.requestFocus();
		CommonUtils.showInputStream(context, contentEt);
	}

	public void setHide() {
		this.setVisibility(View.GONE);
		contentEt.clearFocus();
	}
	
	/**
	 * Does not change visibility; the commit button calls it to reset the field after a submit.
	 */
	public void setVistHide() {
		contentEt.clearFocus();
		CommonUtils.hideInputMethod(context, contentEt);
		contentEt.setText("");
		setHintStr("");
	}
	
	public void setVistShow() {
		contentEt.requestFocus();
		CommonUtils.showInputStream(context, contentEt);
		// Empties the field and restores the default comment hint, replacing any hint set earlier
		// through setHintStr.
		contentEt.setText("");
		setHintStr("请输入评论内容");
	}
}
