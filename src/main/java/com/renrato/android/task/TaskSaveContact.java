/*
 * Checks in the background whether userName is already in the device address book. Read
 * isImported() after the task completes, because it stays false until onExecute has set it.
 */
package com.renrato.android.task;

import android.content.Context;

import com.renrato.android.R;
import com.renrato.android.util.AddressBookUtil;
import com.renrato.error.BaseException;

public class TaskSaveContact extends BaseBusyTask<Context> {
	private String userName;
	private boolean isImported;

	public TaskSaveContact(Context context, String userName) {
		super(context,context.getString(R.string.waiting));
		this.userName=userName;
	}

	public boolean isImported() {
		return isImported;
	}

	@Override
	protected void onExecute() throws BaseException {
		isImported=AddressBookUtil.isImported(getContext(), userName);
	}
	
}
