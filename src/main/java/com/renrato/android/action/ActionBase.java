/*
 * Base for actions that keep the Context given at construction and return it through getContext.
 */
package com.renrato.android.action;

import android.content.Context;

import com.renrato.action.Action;
import com.renrato.android.util.ContextProvider;

public abstract class ActionBase implements ContextProvider, Action {
	private Context context;

	public ActionBase(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

}
