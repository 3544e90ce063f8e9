/*
 * Keeps a group of checkboxes in one of two modes: radio mode, where one remembered box holds the
 * selection, or multi mode, where any box may be ticked. A box the user ticks stays ticked only
 * when the view stored in its tag reports content. Otherwise the tick is undone. After each
 * change, the callback gets that tag view's field type and the resulting checked state. The mode
 * should be set before setPerCheckBox is called, because the mode decides whether the box is
 * remembered.
 */
package com.renrato.android.card.edit.listener;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renrato.android.card.edit.view.BaseCommontiew;

/**
 * 基础信息CheckBox CheckListener
 */
public class BasicInfoCheckClickListener extends onChangeCheckListener {
	public interface ChackBoxSelectCallBack{
		void checked(String fieldType,boolean isChecked);
	}
	/**
	 * In radio mode, the box holding the selection; null until a box is first selected.
	 */
	protected CheckBox perCheck;
	/**
	 * True selects radio mode; the default is multi mode.
	 */
	protected boolean isRodie = false;
	public ChackBoxSelectCallBack callBack;
	
	
	
	public BasicInfoCheckClickListener(ChackBoxSelectCallBack callBack) {
		super();
		this.callBack = callBack;
	}

	public boolean isRodie() {
		return isRodie;
	}

	public void setRodie(boolean isRodie) {
		this.isRodie = isRodie;
	}

	@Override
	public void setPerCheckBox(CheckBox perCheckBox) {
		super.setPerCheckBox(perCheckBox);

		// A selection made by code moves the tick without the content check applied to user
		// clicks.
		if (isRodie) {
			if (this.perCheck != null){
				if (perCheckBox != this.perCheck) {
					this.perCheck.setChecked(false);
					perCheckBox.setChecked(true);
					this.perCheck = perCheckBox;
				}
			}else{
				perCheckBox.setChecked(true);
				this.perCheck = perCheckBox;
			}
		}else{
			// Multi mode ticks the box but does not remember it.
			if (perCheckBox != null)
				perCheckBox.setChecked(true);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		super.onCheckedChanged(buttonView, isChecked);

		if (isRodie) {
			if (isChecked) {
				if (this.perCheck != null){
					if (buttonView != this.perCheck) {
						BaseCommontiew childView = (BaseCommontiew) buttonView.getTag();
						// 处理checkBox状态
						if (childView != null && childView.isHasContent()) {
							this.perCheck.setChecked(false);
							buttonView.setChecked(true);
							this.perCheck = (CheckBox) buttonView;
						} else {
							// Unticking here fires this method again with false, which leaves the
							// selection as it was.
							buttonView.setChecked(false);
						}
					}
				}else {
					BaseCommontiew childView = (BaseCommontiew) buttonView
							.getTag();
					if (childView != null && childView.isHasContent()) {
						buttonView.setChecked(true);
						this.perCheck = (CheckBox) buttonView;
					} else {
						buttonView.setChecked(false);
					}
				}

			} else {
				if (this.perCheck != null){

				}

			}
			// Reports the remembered box, not the clicked one, so a rejected click reports the
			// still-selected box.
			if(callBack!=null&&perCheck!=null){
				BaseCommontiew childView = (BaseCommontiew) perCheck.getTag();
				if(childView!=null)
					callBack.checked(childView.getFieldType(), perCheck.isChecked());
			}
		} else {
			// 处理checkBox状态
			if (isChecked) {
				BaseCommontiew childView = (BaseCommontiew) buttonView.getTag();
				if (childView == null || !childView.isHasContent()) {
					buttonView.setChecked(false);
				}
			}
			// isChecked() reflects any revert above, so a rejected tick reports false.
			if(callBack!=null&&buttonView!=null){
				BaseCommontiew childView = (BaseCommontiew) buttonView.getTag();
				if(childView!=null)
					callBack.checked(childView.getFieldType(), buttonView.isChecked());
			}
		}

	}

}
