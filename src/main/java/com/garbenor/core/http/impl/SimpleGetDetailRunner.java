package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Gets one item: posts param 0 as "id" (when it is a String) with the values of a HashMap
 * param; returns the reply parsed into the item class, then the reply JSONObject.
 */
public class SimpleGetDetailRunner extends SimpleItemBaseRunner {

	public SimpleGetDetailRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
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
		event.addReturnParam(JsonParseUtils.buildObject(mItemClass, jo));
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
