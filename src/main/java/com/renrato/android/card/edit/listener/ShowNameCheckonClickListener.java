package com.renrato.android.card.edit.listener;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public class ShowNameCheckonClickListener extends onChangeCheckListener{
	private CheckBox perCheckBox;
	private CheckBox fristPerCheckBox;
	/**
	 * Set while setPerCheckBox runs, so the setChecked calls there are not treated as user
	 * changes.
	 */
	private boolean isSetting;
	
	public ShowNameCheckonClickListener(CheckBox fristCheckBox){
		this.fristPerCheckBox = fristCheckBox;
		this.setPerCheckBox(fristCheckBox);
	}
	
	/**
	 * True once the selection differs from the box given to the constructor.
	 */
	public boolean isSaveChange(){
		return fristPerCheckBox!=this.perCheckBox;
	}
	
	public CheckBox getPerCheckBox(){
		return this.perCheckBox;
	}
	
	@Override
	public void setPerCheckBox(CheckBox perCheckBox) {
		isSetting = true;
		if(perCheckBox!=this.perCheckBox){
			if(this.perCheckBox!=null){
				this.perCheckBox.setChecked(false);
			}
			this.perCheckBox = perCheckBox;
		}
		// The selection shows ticked even when its own box was just unticked.
		if(this.perCheckBox!=null)
			this.perCheckBox.setChecked(true);
		isSetting = false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Check and uncheck events both make the changed box the selection, ticked.
		if(!isSetting)
			setPerCheckBox((CheckBox)buttonView);
	}
}
