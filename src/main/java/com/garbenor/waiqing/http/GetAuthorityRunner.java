/*
 * Sends the function id from the first event parameter to /index/auth and returns the integer
 * view_type as the result. If that field is missing, getInt throws before success is set.
 */
package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import org.json.JSONObject;

public class GetAuthorityRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String id = (String)event.getParamAtIndex(0);
		RequestParams params = new RequestParams();
		params.add("fun_id", id);
		JSONObject jo = doPost(event, "/index/auth", params);
		event.addReturnParam(jo.getInt("view_type"));
		event.setSuccess(true);
	}

	
}
