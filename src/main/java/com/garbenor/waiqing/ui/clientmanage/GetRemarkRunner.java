package com.garbenor.waiqing.ui.clientmanage;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.URLUtils;

import org.json.JSONObject;

/**
 * Loads one page of a client's remarks, newest first. Param 0 is the client id; a pagination
 * param asks for the next page. Returns the List of ClientManageRemark at index 0, then the page
 * state (HttpPageParam).
 */
public class GetRemarkRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String id = (String)event.getParamAtIndex(0);
		RequestParams params = new RequestParams();
		params.add("id", id);
		addOffset(params, event);
		JSONObject jo = doPost(event, URLUtils.ClientManageRemark, params);
		event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", ClientManageRemark.class));
		event.addReturnParam(new HttpPageParam(jo));
		event.setSuccess(true);
	}
}
