/*
 * Callback contract: receiverDynamic takes a message string, and refreshDynamic takes no
 * arguments.
 */
package com.renrato.android.dynamic.listener;

public interface MessageReceiver {

	void receiverDynamic(String message);
	
	void refreshDynamic();
}
