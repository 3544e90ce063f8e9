/*
 * Int codes grouped in one class so callers can tell them apart by value. The values in use are
 * 1–11, 13–20 and 22, all distinct, and a new constant should take an unused number such as 12 or
 * 21.
 */
package com.renrato.android.model;

public class RequstCode {
	/**
	 * Numbering does not follow declaration order: learn info is 1 while work info is 2.
	 */
	public final static int REQUEST_CODE_WORK_INFO = 2;
	public final static int REQUEST_CODE_SKILL_INFO = 3;
	public final static int REQUEST_CODE_LEARN_INFO = 1;
	public final static int REQUEST_CODE_INTEREST_INFO = 4;
	public final static int REQUEST_CODE_PLACE_INFO = 5;
	public final static int REQUEST_CODE_SELECT_SEX = 6;
	public final static int REQUEST_CODE_SELECT_RELATIONSHIP = 7;
	public final static int REQUEST_CODE_SELECT_BLOODTYPE = 8;
	public final static int REQUEST_CODE_SELECT_CITY = 9;
	public final static int REQUEST_CODE_SELECT_HOMETOWN_CITY = 10;
	public final static int REQUEST_CODE_UPDATE_ADAPTER = 11;
	
	public final static int REQUEST_CODE_CIRCLE_INFO = 13;
	public final static int REQUEST_CODE_UPDATE_CIRCLE_INFO = 14;
	public final static int REQUEST_EDIT_CIRCLE_INFO = 15;
	public final static int RESULT_CREATE_CIRCLE_INFO = 16;
	public final static int RESULT_EDIT_CIRCLE_INFO = 17;
	public final static int REQUEST_SELECT_IDENTITY = 18;
	public final static int REQUEST_SELECT_COLLECT_IDENTITY = 19;
	public final static int RESULT_SELECT_COLLECT_IDENTITY = 20;
	
	public final static int REQUEST_CODE_ORGIN_INFO = 22;
}
