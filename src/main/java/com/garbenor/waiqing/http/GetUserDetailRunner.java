/*
 * Returns a UserDetail for the id in the first event parameter.
 */
package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.model.UserDetail;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

public class GetUserDetailRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String id = (String)event.getParamAtIndex(0);
		// The id "support" is answered locally with the feedback string as its name, and no
		// request is sent.
		if("support".equals(id)){
			JSONObject jo = new JSONObject();
			jo.put("uid", id);
			jo.put("name", WUtils.getString(R.string.suggestion_feedback));
			event.addReturnParam(new UserDetail(jo));
		}else{
			RequestParams params = new RequestParams();
			params.add("id", id);
			JSONObject jo = doPost(event, "/index/info", params);
			// Writing the requested id into uid replaces any uid the server returned, so the
			// UserDetail always carries the id that was asked for.
			jo.put("uid", id);
			event.addReturnParam(new UserDetail(jo));
		}
		event.setSuccess(true);
	}

	
}
