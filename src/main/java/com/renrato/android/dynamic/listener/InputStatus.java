/*
 * Two-method callback contract, show() and hide(), with no state of its own.
 */
package com.renrato.android.dynamic.listener;

public interface InputStatus {

	void show();
	
	void hide();
}
