/*
 * Asks /index/isleader whether the user is a leader and stores the isleader preference, true only
 * when the returned value is 1; a missing field throws before success is set.
 */
package com.garbenor.waiqing.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQSharedPreferenceDefine;

import org.json.JSONObject;

public class CheckIsLeaderRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		JSONObject jo = doPost(event, "/index/isleader", null);
		WQSharedPreferenceDefine.setBooleanValue("isleader", jo.getInt("isleader")==1);
		event.setSuccess(true);
	}

}
