/*
 * Contract for answering a request event offline, given a function id, a class name and the
 * request parameters, and returning a JSON result.
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;

import org.json.JSONObject;

public interface OfflineHttpProvider {
	
	public JSONObject onHandleEvent(String funcId,Event event,String clsName,RequestParams params)throws Exception;
	
}
