package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * May answer a request itself (e.g. from offline data); a non-null reply is used instead of
 * asking the server.
 */
public interface HttpInterceptHandler {
	public JSONObject onInterceptHandleHttp(Event event, String url, RequestParams rp) throws Exception;
}
