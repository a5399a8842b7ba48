package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.loopj.android.http.RequestParams;

/**
 * Told when a request fails: no reply (strResult null) or a reply that is no valid JSON.
 */
public interface HttpResultErrorHandler {
	public void onHandleHttpResultError(Event evt, String httpAddress, RequestParams requestParams,
			String strResult, Exception e);
}
