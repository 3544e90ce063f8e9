/*
 * Single-method callback that hands submitted content, as a String, to its implementer.
 */
package com.renrato.android.dynamic.listener;

public interface CommentListener {
	
	void submit(String content);
}
