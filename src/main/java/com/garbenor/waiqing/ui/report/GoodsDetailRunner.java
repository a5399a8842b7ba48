/*
 * Posts the event's first parameter as "id" to "/report/goodsdetail", then returns the response's
 * "price" value as the event's return param and marks the event successful.
 */
package com.garbenor.waiqing.ui.report;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import org.json.JSONObject;

public class GoodsDetailRunner extends XHttpRunner{
	
	@Override
	public void onEventRun(Event event) throws Exception{
		RequestParams rp = new RequestParams();
		rp.add("id", (String)event.getParamAtIndex(0));
		
		Log.d("DEBUG","id "+(String)event.getParamAtIndex(0));
		
		JSONObject jo = doPost(event, "/report/goodsdetail", rp);
		// JSONObject.get throws if "price" is absent, so the event is then never marked
		// successful.
		event.addReturnParam(jo.get("price"));
		event.setSuccess(true);
		Log.d("DEBUG","rp price is "+jo.get("price"));
		
	}
}
