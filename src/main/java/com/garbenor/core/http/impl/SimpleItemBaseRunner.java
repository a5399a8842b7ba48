package com.garbenor.core.http.impl;

/**
 * A SimpleBaseRunner whose reply is parsed into items of one class.
 */
public abstract class SimpleItemBaseRunner extends SimpleBaseRunner {

	protected Class<?> mItemClass;

	public SimpleItemBaseRunner(String url, Class<?> itemClass) {
		super(url);
		mItemClass = itemClass;
	}
}
