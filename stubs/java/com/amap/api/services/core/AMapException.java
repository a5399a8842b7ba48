// Stand-in for the AMap search SDK (com.amap.api.services.core.AMapException), which Maven Central
// does not serve. An SDK error with its code; code 0 means no error (what a good location fix carries).
package com.amap.api.services.core;

public class AMapException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public AMapException() {
		mErrorCode = 0;
	}

	public AMapException(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
