/*
 * Stand-in for the xUtils 2 library's DbException, written for this project from its callers:
 * the checked exception every DbUtils call declares.
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable throwable) {
		super(throwable);
	}
}
