/*
 * Posts the form values carried by the event to the runner's URL. It then adds the reply, both
 * parsed as an item and raw, to the event's return values and marks the event successful.
 */
package com.garbenor.waiqing.ui.workreport;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleItemBaseRunner;
import com.garbenor.utils.JsonParseUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class SimpleAddRunner extends SimpleItemBaseRunner{

	public SimpleAddRunner(String url, Class<?> clsParser) {
		super(url, clsParser);
	}
	
	@Override
	public void onEventRun(Event event) throws Exception{
		HashMap<String, String> mapValues = event.findParam(HashMap.class);
		RequestParams requestParams = new RequestParams(mapValues);
		JSONObject joReturn = doPost(event, mUrl, requestParams);
		// The return order is fixed: the object built as mItemClass comes first, then the raw
		// JSONObject.
		event.addReturnParam(JsonParseUtils.buildObject(mItemClass, joReturn));
		event.addReturnParam(joReturn);
		event.setSuccess(true);
	}

}
