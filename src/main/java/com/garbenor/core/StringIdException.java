package com.garbenor.core;

/**
 * An XException whose message is a string resource.
 */
public class StringIdException extends XException {

	private static final long serialVersionUID = 1L;

	private final int mStringId;

	public StringIdException(int stringId) {
		super(readString(stringId));
		mStringId = stringId;
	}

	public int getStringId() {
		return mStringId;
	}

	private static String readString(int stringId) {
		try {
			XApplication app = XApplication.getApplication();
			return app == null ? null : app.getString(stringId);
		} catch (Exception e) {
			return null;
		}
	}
}
