package com.garbenor.core.http.impl;

/**
 * Deletes the item whose id is param 0 (posted as "id").
 */
public class SimpleDeleteRunner extends SimpleIdRunner {

	public SimpleDeleteRunner(String url) {
		super(url);
	}
}
