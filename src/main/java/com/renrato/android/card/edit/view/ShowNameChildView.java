/*
 * A single row with a checkbox, a name label and a content text. It fills fields inherited from
 * BaseCommontiew, such as check, name, contentEdit and type, which the base class's own methods
 * then use. The setContent overloads record either an int type or a string fieldType alongside the
 * displayed text. The content text is kept non-clickable and non-focusable, so taps go elsewhere.
 */
package com.renrato.android.card.edit.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;

/**
 * 信息视图控件要素，称之，不做删除管理动作
 * 
 */

public class ShowNameChildView extends BaseCommontiew{

	public ShowNameChildView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ShowNameChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ShowNameChildView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * The inherited view fields are only assigned here, so every setter below relies on a
	 * constructor having called this first.
	 */
	public void initView(Context context) {
		this.context = context;
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.show_name_child_view, null);

		// content
		titleContentLinear = (RelativeLayout) view
				.findViewById(R.id.show_name_child_backgroup);
		check = (CheckBox) view
				.findViewById(R.id.show_name_child_check);
		name = (TextView) view.findViewById(R.id.show_name_child_name);
		contentEdit = (TextView) view
				.findViewById(R.id.show_name_child_content);
		addView(view);
	}

	/**
	 * 根据type
	 * 
	 * @param titleName
	 * @param content
	 */
	public void setContent(String titleName, String content, int type) {
		// Sets only the int type. Any fieldType set earlier is left unchanged.
		this.type = type;
		this.titleContent = content;
		name.setText(titleName);

		contentEdit.setText(content);
	}

	/**
	 * 设置常见的 必要属性
	 * 
	 * @param titleName
	 * @param content
	 * @param fieldType
	 */
	public void setContent(String titleName, String content, String fieldType) {
		// PlaceAllInfoView passes the place id as fieldType.
		this.fieldType = fieldType;
		this.titleContent = content;
		name.setText(titleName);
		contentEdit.setText(content);
	}

	public void setOnClickListener(Activity activty,
			android.view.View.OnClickListener listener) {
		setEditNotFoucuseble();
		// The row itself is stored as the content view's tag so the listener can find it.
		// View.setOnClickListener makes the view clickable again after setEditNotFoucuseble.
		contentEdit.setTag(this);
		contentEdit.setOnClickListener(listener);
	}

	public void setEditNotFoucuseble() {
		contentEdit.setClickable(false);
		contentEdit.setFocusable(false);
	}

	public String getContent() {
		// Returns the displayed text with whitespace trimmed, not the stored titleContent.
		return contentEdit.getText().toString().trim();
	}

	/**
	 * 给edit设置值，特殊情况用
	 * 
	 * @param content
	 */
	public void setContent(String content) {
		// Changes only the displayed text. titleContent, type and fieldType keep their earlier
		// values.
		contentEdit.setText(content);
	}

}
