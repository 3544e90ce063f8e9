/*
 * Gives the same radio and multi behaviour as its parent, but with no content check and without
 * calling the parent's handler, so every tick is accepted.
 */
package com.renrato.android.card.edit.listener;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renrato.android.card.edit.view.BaseCommontiew;

public class OtherCheckListener extends BasicInfoCheckClickListener {

	
	
	public OtherCheckListener(ChackBoxSelectCallBack callBack) {
		super(callBack);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ticking another box unticks the previous one. That untick fires this method again with
		// false, which keeps the new selection.
		if(isRodie){
			if (isChecked) {
				if (this.perCheck != null){
					if (buttonView != this.perCheck) {
						this.perCheck.setChecked(false);
						this.perCheck = (CheckBox) buttonView;
					}
				}else {
					if (buttonView != null)
						this.perCheck = (CheckBox) buttonView;
				}

			} else {
				if (this.perCheck != null){

				}
			}
			// Radio mode reports the remembered box's field type and state.
			if(callBack!=null&&perCheck!=null){
				BaseCommontiew childView = (BaseCommontiew) perCheck.getTag();
				if(childView!=null)
					callBack.checked(childView.getFieldType(), perCheck.isChecked());
			}
		}else{
			// Multi mode only forwards the changed box's field type and state.
			if(callBack!=null&&buttonView!=null){
				BaseCommontiew childView = (BaseCommontiew) buttonView.getTag();
				if(childView!=null)
					callBack.checked(childView.getFieldType(), buttonView.isChecked());
			}
		}
	}

}
