/*
 * Message.what codes for delete requests; the list adapters send one with the row position in
 * arg1.
 */
package com.renrato.android;

public class MessageType {
	public final static int DELETE_LEARN_INFO = 1;
	public final static int DELETE_WORK_INFO = 2;
	public final static int DELETE_SKILL_INFO = 3;
	public final static int DELETE_INTEREST_INFO = 4;
	public final static int DELETE_PLACE_INFO = 5;
}
