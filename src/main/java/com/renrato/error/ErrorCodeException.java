/*
 * BaseException subclass with empty, message and wrapped-exception constructors, each passed to
 * the parent.
 */
package com.renrato.error;

public class ErrorCodeException extends BaseException {
	public ErrorCodeException() {
	}
	
	public ErrorCodeException(String detailMessage) {
		super(detailMessage);
	}

	public ErrorCodeException(Exception exception) {
		super(exception);
	}

}
