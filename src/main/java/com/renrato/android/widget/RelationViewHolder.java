/*
 * Inflates one relation list row and caches its logo, user name, about-me text, zimuId label and
 * collect item layout. The holder is set as the row's tag so that code given a recycled row can
 * get these views back without looking them up again.
 */
package com.renrato.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;

public class RelationViewHolder {
	public View view;
	public ImageView logo;
	public TextView userNameTextView;
	public TextView aboutMe;
	public TextView zimuId;
	public TextView catalogoTextView;
	public RelativeLayout collectItemLayout;
	
	public RelationViewHolder(Context context) {
		view = View.inflate(context, R.layout.relation_view_item, null);
		logo = (ImageView) view.findViewById(R.id.user_logo);
		userNameTextView = (TextView) view.findViewById(R.id.user_name);
		aboutMe = (TextView) view.findViewById(R.id.about_me);
		zimuId = (TextView) view.findViewById(R.id.contacts_zimu_id);
		collectItemLayout = (RelativeLayout) view.findViewById(R.id.collect_item_layout);
		view.setTag(this);
	}
}
