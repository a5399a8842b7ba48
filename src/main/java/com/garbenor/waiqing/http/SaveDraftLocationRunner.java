/*
 * Posts a visit draft to /visit/draft. It sends the location values from an optional
 * LocationDraftProtocol parameter, the current time in seconds, and a biz_type from the first
 * parameter's toString.
 */
package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.ui.LocationDraftProtocol;

import java.util.HashMap;
import java.util.Map;

public class SaveDraftLocationRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String biz_type = event.getParamAtIndex(0).toString();
		LocationDraftProtocol d = event.findParam(LocationDraftProtocol.class);
		// Without a draft parameter, only time and biz_type are sent.
		Map<String, String> map = d == null ? new HashMap<String,String>() : d.getLocationValues();
		RequestParams rp = new RequestParams(map);
		rp.put("time", XApplication.getFixSystemTime()/1000);
		rp.put("biz_type", biz_type);
		// Request failures are caught and printed, so success is set only when the post returns,
		// and nothing is thrown to the caller.
		try{
			doPost(event, "/visit/draft", rp);
			event.setSuccess(true);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
