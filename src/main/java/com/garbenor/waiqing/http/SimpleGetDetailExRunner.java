/*
 * Runs the base detail request, then adds a one-element list holding the parsed item as an extra
 * return value for callers that read a list.
 */
package com.garbenor.waiqing.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;

import java.util.ArrayList;

public class SimpleGetDetailExRunner extends SimpleGetDetailRunner{

	public SimpleGetDetailExRunner(String pathUrl, Class<?> itemClass) {
		super(pathUrl, itemClass);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		super.onEventRun(event);
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(event.findReturnParam(mItemClass));
		event.addReturnParam(list);
	}
	
}
