package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.loopj.android.http.RequestParams;

/**
 * Adds the params every request carries, and may complete the url (e.g. give a path its
 * server prefix). Registered intercepters run in order before each request.
 */
public interface HttpCommonParamsIntercepter {
	/**
	 * @return the url to use from here on
	 */
	public String onInterceptAddCommonParams(Event event, String url, RequestParams requestParams) throws Exception;
}
