/*
 * Row used by the basic-information card. It inflates basic_inf_child_view and binds the inherited
 * row fields to its checkbox, name and content views, while content, click and check handling come
 * from the classes it extends.
 */
package com.renrato.android.card.edit.view;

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
 * 基本信息
 */
public class BasicInfoChildView extends ShowNameChildView{
	
	public BasicInfoChildView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public BasicInfoChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public BasicInfoChildView(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * Every constructor calls this after super, so the inherited widget fields are set before
	 * setContent, setCheckListener or setChecked are used on the row.
	 */
	@Override
	public void initView(Context context) {
		this.context = context;
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.basic_inf_child_view, null);
		titleContentLinear = (RelativeLayout) view.findViewById(R.id.show_name_child_backgroup);
		check = (CheckBox) view.findViewById(R.id.show_name_child_check);
		name = (TextView) view.findViewById(R.id.show_name_child_name);
		contentEdit = (TextView) view.findViewById(R.id.show_name_child_content);
		this.addView(view);
	}

}
