package com.garbenor.core.http.impl;

import com.garbenor.core.http.XHttpRunner;

/**
 * An XHttpRunner bound to one url.
 */
public abstract class SimpleBaseRunner extends XHttpRunner {

	protected String mUrl;

	public SimpleBaseRunner(String url) {
		mUrl = url;
	}
}
