/*
 * Writes the given IdentityInfo into the device address book through AddressBookUtil, while the
 * busy indicator shows the localized save_ing text.
 */
package com.renrato.android.task;

import android.content.Context;

import com.renrato.android.R;
import com.renrato.android.util.AddressBookUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

public class TaskImport2Contact extends BaseBusyTask<Context> {
	private IdentityInfo info;

	public TaskImport2Contact(Context context, IdentityInfo info) {
		super(context, context.getString(R.string.save_ing));
		this.info=info;
	}

	@Override
	protected void onExecute() throws BaseException {
		AddressBookUtil.importContact(getContext(), info);
	}
	
}
