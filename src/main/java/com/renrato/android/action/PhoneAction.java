package com.renrato.android.action;

import android.content.Context;

/**
 * An action on a phone number. The number is kept as given (CallAction passes a whole "tel:" URL
 * through it).
 */
public abstract class PhoneAction extends ActionBase {

	private String phone;

	public PhoneAction(Context context, String phone) {
		super(context);
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

}
