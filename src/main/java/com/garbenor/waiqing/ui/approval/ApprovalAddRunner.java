/*
 * Posts an approval create or modify request and turns the JSON reply into an item of the runner's
 * configured class, returned through the event. The request always carries send_im=1, and an id is
 * added only when the event's second parameter is non-empty.
 */
package com.garbenor.waiqing.ui.approval;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleItemBaseRunner;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONObject;

public class ApprovalAddRunner extends SimpleItemBaseRunner{

	public ApprovalAddRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams params = new RequestParams(event.findParam(HashMap.class));
		params.add("send_im", "1");
		String id = (String) event.getParamAtIndex(1);
		if(!TextUtils.isEmpty(id)){//修改
			params.add("id", id);
		}
		// The sent id is written back into the reply so that an item constructor reading "id",
		// such as ApplyItem's, finds it on modify.
		JSONObject json = doPost(event, mUrl, params);
		if(!TextUtils.isEmpty(id)){
			json.put("id",id);
		}
		Constructor<?> constructor = mItemClass.getConstructor(JSONObject.class);
		// the item classes (AFees, Reimbursement, Travel) are package-private
		constructor.setAccessible(true);
		Object item = constructor.newInstance(json);
		event.addReturnParam(item);
		event.setSuccess(true);
	}

}
