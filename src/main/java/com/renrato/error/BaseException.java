package com.renrato.error;

/**
 * The app's checked exception. PlainException, NetworkException, ErrorCodeException and
 * ParseException extend it; other exceptions are wrapped in it, and then the message is the
 * wrapped exception's toString().
 */
public class BaseException extends Exception {

	public BaseException() {
	}

	public BaseException(String detailMessage) {
		super(detailMessage);
	}

	public BaseException(Exception exception) {
		super(exception);
	}

}
