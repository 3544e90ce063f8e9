/*
 * Inflates one circle info item and keeps direct references to its logo, name, date, address and
 * involvement views, so callers can fill them without looking each one up again.
 */
package com.renrato.android.group.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;

/**
 * 圈子base信息展示模版
 */
public class CircleInfoHolder {

	public View view;

	public ImageView logo;
	
	public TextView activeName;
	
	public TextView datestate;
	
	public TextView activeDate;
	
	public RelativeLayout activeDateLayout;
	
	public  RelativeLayout activeAddLayout;
	
	public TextView activeAdd;
	
	public  RelativeLayout involveLayout;
	
	public ImageView involvedstateIcon;
	
	public TextView involvedstate;
	

	/**
	 * Each field comes from the freshly inflated layout, so a field is non-null only if the layout
	 * contains that id.
	 */
	public CircleInfoHolder(Context context) {
		view = View.inflate(context, R.layout.circle_info_item, null);
		logo = (ImageView) view.findViewById(R.id.active_logo);
		activeName = (TextView) view.findViewById(R.id.active_name);
		datestate =  (TextView) view.findViewById(R.id.date_state);
		activeDate =  (TextView) view.findViewById(R.id.active_date_content);
		activeDateLayout =  (RelativeLayout) view.findViewById(R.id.active_date_layout);
		activeAddLayout =  (RelativeLayout) view.findViewById(R.id.active_add_layout);
		activeAdd =  (TextView) view.findViewById(R.id.active_add_content);
		involveLayout =  (RelativeLayout) view.findViewById(R.id.involved_state_layout);
		involvedstateIcon =  (ImageView) view.findViewById(R.id.involved_state_icon);
		involvedstate = (TextView) view.findViewById(R.id.involved_state_content);
		
		// Storing the holder as the root view's tag lets a recycled view be mapped back to its
		// holder through getTag.
		view.setTag(this);
	}
}
