/*
 * Posts the function id from the first event parameter to /index/myleader and returns the leader
 * as a NameObject built from the uid and name fields. If either field is missing, getString throws
 * and the event is not marked successful.
 */
package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.NameObject;
import com.garbenor.core.http.XHttpRunner;

import org.json.JSONObject;

public class GetDirectLeaderRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String fun_id = (String)event.getParamAtIndex(0);
		RequestParams rp = new RequestParams();
		rp.add("fun_id", fun_id);
		JSONObject jo = doPost(event, "/index/myleader", rp);
		event.addReturnParam(new NameObject(jo.getString("uid"),jo.getString("name")));
		event.setSuccess(true);
	}

}
