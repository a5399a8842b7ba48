/*
 * Sends a work-report reminder by posting the type and user id, taken from the event's first two
 * parameters, to /workreport/notice.
 */
package com.garbenor.waiqing.ui.workreport;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

public class WorkReportNotifyHttpRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		
		String type = (String) event.getParamAtIndex(0);
		String uid = (String) event.getParamAtIndex(1);
		RequestParams rp = new RequestParams();
		rp.add("type", type);
		rp.add("uid", uid);
		doPost(event, "/workreport/notice", rp);
		// Success is set only after doPost returns without throwing.
		event.setSuccess(true);
	}

}
