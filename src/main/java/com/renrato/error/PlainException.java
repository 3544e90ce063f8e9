/*
 * BaseException subclass offering no-argument, message and wrapped-exception constructors that
 * delegate upward.
 */
package com.renrato.error;

/**
 * 普通异常
 */
public class PlainException extends BaseException {
	public PlainException() {
	}
	
	public PlainException(String detailMessage) {
		super(detailMessage);
	}

	public PlainException(Exception exception) {
		super(exception);
	}

}
