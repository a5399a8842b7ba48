package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Sees every successful server reply (raw text and parsed object).
 */
public interface HttpResultHandler {
	public void onHandleHttpResult(Event event, String url, RequestParams params, String result, JSONObject jo);
}
