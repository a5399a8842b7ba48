package com.garbenor.core;

/**
 * An IDObject with a display name.
 */
public class NameObject extends IDObject {

	private static final long serialVersionUID = 1L;

	protected String mName;

	public NameObject(String id, String name) {
		super(id);
		mName = name;
	}

	public String getName() {
		return mName;
	}

	@Override
	public String toString() {
		return mName;
	}
}
