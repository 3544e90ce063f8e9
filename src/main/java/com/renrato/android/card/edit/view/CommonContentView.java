/*
 * Inflates a two-text layout into itself and lets the owner set the label and value text. Every
 * constructor runs initView, so both TextViews exist before setName or setContent is called.
 */
package com.renrato.android.card.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;

/**
 * A read-only labelled row: a name and its content, as OtherInfoView lists them.
 */
public class CommonContentView extends RelativeLayout {
	private TextView name;
	private TextView content;

	public CommonContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CommonContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CommonContentView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Inflated with no parent, so the XML root's layout params are not applied. The inflated row
	 * then becomes this layout's only child.
	 */
	public void initView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.common_content_view, null);
		name = (TextView) view.findViewById(R.id.content_name);
		content = (TextView) view.findViewById(R.id.content_entity);
		this.addView(view);
	}

	public void setName(String str) {
		this.name.setText(str);
	}

	public void setContent(String str) {
		this.content.setText(str);
	}
}
