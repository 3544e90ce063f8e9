/*
 * Inflates a settings row and caches its text and image views, tagging the view with the holder so
 * recycled rows can retrieve it without new lookups.
 */
package com.renrato.android.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrato.android.R;

public class SettingsItemHolder {

	public View view;
	public TextView textView;
	public ImageView imageView;

	public SettingsItemHolder(Context context) {
		view = View.inflate(context, R.layout.settings_item_for_high, null);
		textView = (TextView) view.findViewById(R.id.item_textView);
		imageView = (ImageView) view.findViewById(R.id.item_imageView);
		view.setTag(this);
	}
}
