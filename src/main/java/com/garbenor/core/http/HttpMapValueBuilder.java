package com.garbenor.core.http;

import java.util.HashMap;

/**
 * Collects request values into the HashMap that runners read from an event's params.
 */
public class HttpMapValueBuilder {

	private final HashMap<String, String> mValues = new HashMap<String, String>();

	public HttpMapValueBuilder put(String key, String value) {
		mValues.put(key, value);
		return this;
	}

	public HashMap<String, String> build() {
		return new HashMap<String, String>(mValues);
	}
}
