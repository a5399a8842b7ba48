package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Posts the event's HashMap param to the url; returns the reply JSONObject.
 */
public class SimpleRunner extends SimpleBaseRunner {

	public SimpleRunner(String url) {
		super(url);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		HashMap<String, String> values = event.findParam(HashMap.class);
		RequestParams params = values == null ? new RequestParams() : new RequestParams(values);
		JSONObject jo = doPost(event, mUrl, params);
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
