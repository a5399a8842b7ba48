package com.garbenor.waiqing.locate;

import com.garbenor.core.IDObject;

/**
 * A device or locate condition to report (see UnusualManager's error codes); the id is
 * "time-errorCode" with the local time in milliseconds.
 */
public class Unusual extends IDObject{

	private static final long serialVersionUID = 1L;

	public int mErrorCode;

	public Unusual(String id, int errorCode) {
		super(id);
		mErrorCode = errorCode;
	}
}
