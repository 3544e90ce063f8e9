/*
 * A single education row: it inflates learning_info_child, binds its checkbox and three text views
 * into fields inherited from BaseCommontiew, and lets setContent fill in school, department and
 * start year.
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

public class LearningInfoChildView extends BaseCommontiew{

	private  TextView contentTextView;
	private  TextView startDateTextView;
	
	public LearningInfoChildView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public LearningInfoChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LearningInfoChildView(Context context) {
		super(context);
		initView(context);
	}
	/**
	 * Every constructor calls this exactly once; setContent relies on the text views it binds, and
	 * the inflated layout becomes this row's only child.
	 */
	public void initView(Context context){
		this.context=context;
		localization = MingxinpianApp.getLocalization();
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.learning_info_child, null);
		titleContentLinear=(RelativeLayout)view.findViewById(R.id.show_name_child_backgroup);
		check = (CheckBox) view.findViewById(R.id.show_name_child_check);
		name=(TextView)view.findViewById(R.id.school_name_content);
		contentTextView=(TextView)view.findViewById(R.id.type_name_content);
		startDateTextView=(TextView)view.findViewById(R.id.start_date_name_content);
		addView(view);
	}
	
	/**
	 * fieldType keeps the id string that the parent view uses as this row's key in its map.
	 */
	public void setContent(String schoolName,String department,String schoolYear,String fieldType){
		name.setText(schoolName);
		startDateTextView.setText(schoolYear);
		contentTextView.setText(department);
		this.fieldType = fieldType;
	}

}
