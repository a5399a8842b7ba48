/*
 * Builds a URL for a web view without sending a request. Common parameters are added by
 * addUrlCommonParams, then the HashMap parameters are appended as a query string, and the full URL
 * is returned.
 */
package com.garbenor.waiqing.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;

public class GetWebViewUrlRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams rp 	= new RequestParams(event.findParam(HashMap.class));
		String url 			= event.findParam(String.class);
		url 	= addUrlCommonParams(event, url,rp);
		url 	= AsyncHttpClient.getUrlWithQueryString(false, url, rp);
		event.addReturnParam(url);
		event.setSuccess(true);
	}

}
