/*
 * A BaseException subtype whose three constructors pass their arguments straight to BaseException.
 */
package com.renrato.error;

public class ParseException extends BaseException {

	public ParseException() {
	}

	public ParseException(String detailMessage) {
		super(detailMessage);
	}

	public ParseException(Exception exception) {
		super(exception);
	}

}
