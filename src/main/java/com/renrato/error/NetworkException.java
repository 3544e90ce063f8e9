/*
 * BaseException subclass, built empty, from a detail message, or wrapping another exception.
 */
package com.renrato.error;

public class NetworkException extends BaseException {
	public NetworkException() {
	}
	
	public NetworkException(String detailMessage) {
		super(detailMessage);
	}

	public NetworkException(Exception exception) {
		super(exception);
	}

}
