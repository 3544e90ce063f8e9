/*
 * Base listener whose two methods do nothing, so each subclass overrides only what it needs.
 */
package com.renrato.android.card.edit.listener;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public class onChangeCheckListener implements CompoundButton.OnCheckedChangeListener {
	
	public void setPerCheckBox(CheckBox perCheckBox) {
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

}
