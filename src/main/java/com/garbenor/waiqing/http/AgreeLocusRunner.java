/*
 * Posts to /locus/agree with no parameters and marks the event successful once the post returns
 * without throwing.
 */
package com.garbenor.waiqing.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

public class AgreeLocusRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		doPost(event, "/locus/agree", null);
		event.setSuccess(true);
	}

}
