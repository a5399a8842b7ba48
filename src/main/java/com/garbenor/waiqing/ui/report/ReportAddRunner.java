/*
 * Posts a new report to a given URL as an event runner: the event's HashMap becomes the request
 * parameters, and the JSON reply is added to the event as its return value. A server error reply
 * is raised as an OrderAddException, which reads its message from that JSON.
 */
package com.garbenor.waiqing.ui.report;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ReportAddRunner extends XHttpRunner {

	final String add_url;
	
	public ReportAddRunner(String add_url){
		this.add_url = add_url;
	}
	
	@Override
	public void onEventRun(Event event) throws Exception {
		// The event must carry a HashMap of field names to values as a parameter.
		HashMap<String, String> mapValues = event.findParam(HashMap.class);
		RequestParams rp = new RequestParams(mapValues);
		// A store_id of "0" is dropped from the request, and any other value is sent as it is.
		if("0".equals(XHttpRunner.getUrlParams(rp, "store_id"))){
			rp.remove("store_id");
		}
		JSONObject jo = doPost(event, add_url, rp);
		event.addReturnParam(jo);
		event.setSuccess(true);
	}

	public static class OrderAddException extends XHttpException {
		String msg;

		public OrderAddException(JSONObject jo) {
			super(jo);

			// Fills msg from the error JSON, so getMsg returns the server's message.
			JsonParseUtils.parse(jo, this);
		}

		public String getMsg() {
			return msg;
		}

		private static final long serialVersionUID = 1L;

	}
	/**
	 * Turns each server error reply into an OrderAddException that the caller can catch to read
	 * msg.
	 */
	@Override
	protected void onHandleXError(JSONObject jo) throws Exception {
		throw new OrderAddException(jo);
	}
}
