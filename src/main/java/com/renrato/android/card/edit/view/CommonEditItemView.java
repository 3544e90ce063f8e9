/*
 * Stand-alone edit row, inflated from common_edit_view, that shows a name, a content text and a
 * checkbox. It keeps no state of its own: setters write straight to the views, isChecked reads the
 * checkbox, and no listener is attached.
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

public class CommonEditItemView extends RelativeLayout {
	private TextView name;
	private CheckBox collectCheckBox;
	private TextView content;
	private Context context;
	public CommonEditItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CommonEditItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CommonEditItemView(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * All three constructors call this, so the views are bound before any setter runs; the layout
	 * is inflated without a parent and then added as a child of this row.
	 */
	public void initView(Context context){
		this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.common_edit_view, null);
        
        name = (TextView) view.findViewById(R.id.content_name);
        collectCheckBox = (CheckBox) view.findViewById(R.id.edit_checkbox);
        content = (TextView)view.findViewById(R.id.content_entity);
        
        this.addView(view);
	}

	public void setCheckBoxChecked(boolean checked){
		collectCheckBox.setChecked(checked);
	}
	
	public boolean isChecked() {
		return collectCheckBox.isChecked();
	}
	
	public void setName(String str){
		this.name.setText(str);
	}
	
	public void setContent(String str){
		this.content.setText(str);
	}
}
