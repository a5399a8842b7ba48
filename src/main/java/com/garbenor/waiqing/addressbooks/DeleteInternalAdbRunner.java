/*
 * Posts the first event parameter, a String id, as the "id" field to /message/colleaguedel and
 * marks the event successful once doPost returns without throwing.
 */
package com.garbenor.waiqing.addressbooks;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

public class DeleteInternalAdbRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		String id = (String)event.getParamAtIndex(0);
		RequestParams params = new RequestParams();
		params.add("id", id);
		doPost(event, "/message/colleaguedel", params);
		event.setSuccess(true);
	}
}
