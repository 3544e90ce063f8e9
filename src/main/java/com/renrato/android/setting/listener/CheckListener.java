/*
 * Makes compound buttons act as one choice of PayMethod, starting at notPay. Each button's tag
 * must hold its PayMethod, and getInstance returns a new listener on each call, so all buttons of
 * one set must share a single instance.
 */
package com.renrato.android.setting.listener;

import android.widget.CompoundButton;

import com.renrato.android.setting.model.PayMethod;

public class CheckListener implements CompoundButton.OnCheckedChangeListener {

	private PayMethod payMethod;
	
	private CheckListener() {
		payMethod = PayMethod.notPay;
	}
	
	public static CheckListener getInstance() {
		return new CheckListener();
	}
	
	public PayMethod getPayMethod() {
		return payMethod;
	}

	private CompoundButton perButtonView;
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PayMethod m = (PayMethod) buttonView.getTag();
		if (isChecked) {
			if (perButtonView == null || perButtonView == buttonView) {
				payMethod = m;
				perButtonView = buttonView;
			} else if (perButtonView != buttonView) {
				payMethod = m;
				// Unchecking the old button calls this method again with isChecked false;
				// payMethod already holds the new value, so it is not reset to notPay.
				perButtonView.setChecked(false);
				perButtonView = buttonView;
			}
		} else {
			if (this.payMethod == m) {
				this.payMethod = PayMethod.notPay;
			}
		}
	}
}
