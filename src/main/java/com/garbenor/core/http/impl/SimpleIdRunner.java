package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Posts param 0 as "id" (with the values of a HashMap param, if any); returns the reply
 * JSONObject.
 */
public class SimpleIdRunner extends SimpleBaseRunner {

	public SimpleIdRunner(String url) {
		super(url);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		HashMap<String, String> values = event.findParam(HashMap.class);
		RequestParams params = values == null ? new RequestParams() : new RequestParams(values);
		Object id = event.getParamAtIndex(0);
		if (id instanceof String) {
			params.put("id", (String) id);
		}
		JSONObject jo = doPost(event, mUrl, params);
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
