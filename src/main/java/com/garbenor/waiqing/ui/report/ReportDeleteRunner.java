/*
 * Posts a report deletion, sending only the id from the event, and adds the JSON reply to the
 * event.
 */
package com.garbenor.waiqing.ui.report;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleDeleteRunner;

import org.json.JSONObject;

public class ReportDeleteRunner extends SimpleDeleteRunner{
	
	public ReportDeleteRunner(String delete_url) {
		super(delete_url);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		// The report id must be the first event parameter, as a String.
		String id = (String) event.getParamAtIndex(0);
		RequestParams params = new RequestParams();
		params.add("id", id);
		JSONObject jo = doPost(event, mUrl, params);
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
