package com.garbenor.core;

/**
 * An exception whose message is meant for the user.
 */
public class XException extends Exception {

	private static final long serialVersionUID = 1L;

	public XException() {
		super();
	}

	public XException(String message) {
		super(message);
	}

	public XException(String message, Throwable cause) {
		super(message, cause);
	}
}
