/*
 * Posts the comma-separated ids from the event's first parameter to "/message/colleagueadd". It
 * adds the "list" array of the response, parsed as Adb entries, as a return parameter and then
 * marks the event successful.
 */
package com.garbenor.waiqing.addressbooks;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

public class AddInternalAdbRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		String ids = (String) event.getParamAtIndex(0);
		
		RequestParams rp = new RequestParams();
		rp.add("id", ids);
		
		JSONObject joBack = doPost(event, "/message/colleagueadd", rp);
		event.addReturnParam(JsonParseUtils.parseArrays(joBack, "list", InternalAddressBooksActivity.Adb.class));
		
		event.setSuccess(true);
	}

}
