/*
 * Inflates one card list row and caches its type label, logo, user name, item container and
 * selection checkbox. Tagging the row view with this holder lets code holding a recycled row get
 * the cached views back through getTag instead of calling findViewById again.
 */
package com.renrato.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;

public class CardViewHolder {
	public View view;
	public TextView cardTypeTextView;
	public ImageView logo;
	public TextView userNameTextView;
	public RelativeLayout identityInfoItem;
	public CheckBox selectIdentity;
	
	public CardViewHolder(Context context) {
		view = View.inflate(context, R.layout.all_my_card_view_item, null);
		cardTypeTextView = (TextView) view.findViewById(R.id.card_type);
		logo = (ImageView) view.findViewById(R.id.user_logo);
		userNameTextView = (TextView) view.findViewById(R.id.user_name);
		identityInfoItem = (RelativeLayout) view.findViewById(R.id.select_identity_item);
		selectIdentity = (CheckBox) view.findViewById(R.id.select_identity_check);
		view.setTag(this);
	}
}
