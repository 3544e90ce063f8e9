/*
 * Company row built on BaseCommontiew. It inflates company_info_child and binds the inherited
 * checkbox, name and background fields, showing its detail text in a separate contentTextView.
 * setContent fills both texts and records the field type that getFieldType later returns.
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

public class CompanyInfoChildView extends BaseCommontiew{
	private TextView contentTextView;

	public CompanyInfoChildView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CompanyInfoChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CompanyInfoChildView(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * Called from every constructor after super, so the inherited click and check helpers find
	 * titleContentLinear and check already assigned.
	 */
	public void initView(final Context context){
		this.context = context;
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.company_info_child, null);
		titleContentLinear = (RelativeLayout) view.findViewById(R.id.show_name_child_backgroup);
		check = (CheckBox) view.findViewById(R.id.show_name_child_check);
		name = (TextView) view.findViewById(R.id.school_name_content);
		contentTextView = (TextView) view.findViewById(R.id.type_name_content);
		this.addView(view);
	}
	
	public void setContent(String titleName,String content,String type){
		name.setText(titleName);
		contentTextView.setText(content);
		this.fieldType = type;
	}

}
