package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gets one page of a list: posts param 0 as "id" (when it is a String) and the values of the
 * event's HashMap param with the page offset, and returns the "list" array parsed into the item
 * class, then the arrays added with addListItemClass (in the order they were added), then the
 * HttpPageParam of the reply, then the reply JSONObject.
 */
public class SimpleGetListRunner extends SimpleItemBaseRunner {

	// further arrays of the reply: json key -> item class
	private final Map<String, Class<?>> mMapKeyToItemClass = new LinkedHashMap<String, Class<?>>();

	public SimpleGetListRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}

	/**
	 * The reply's array under the key is parsed into items of the class and returned after
	 * the main list (e.g. table heads beside the rows).
	 */
	public SimpleGetListRunner addListItemClass(String key, Class<?> itemClass) {
		mMapKeyToItemClass.put(key, itemClass);
		return this;
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams params = buildParams(event);
		Object id = event.getParamAtIndex(0);
		if (id instanceof String) {
			params.put("id", (String) id);
		}
		request(params, event);
	}

	/**
	 * The event's HashMap values plus "offset".
	 */
	@SuppressWarnings("unchecked")
	protected RequestParams buildParams(Event event) {
		HashMap<String, String> values = event.findParam(HashMap.class);
		RequestParams params = values == null ? new RequestParams() : new RequestParams(values);
		addOffset(params, event);
		return params;
	}

	public void request(RequestParams params, Event event) throws Exception {
		JSONObject jo = doPost(event, mUrl, params);
		onHandleReturnParam(event, jo);
		event.setSuccess(true);
	}

	/**
	 * Adds the parsed list and the page state to the event.
	 * @return whether there is a next page
	 */
	protected boolean onHandleReturnParam(Event event, JSONObject jo) throws Exception {
		event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", mItemClass));
		for (Map.Entry<String, Class<?>> e : mMapKeyToItemClass.entrySet()) {
			event.addReturnParam(JsonParseUtils.parseArrays(jo, e.getKey(), e.getValue()));
		}
		HttpPageParam page = new HttpPageParam(jo);
		event.addReturnParam(page);
		// the whole reply too, for fields beside the list (e.g. table heads, a type)
		event.addReturnParam(jo);
		return page.hasMore();
	}
}
