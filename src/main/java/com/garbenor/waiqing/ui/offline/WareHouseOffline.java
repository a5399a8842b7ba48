/*
 * Wraps a JSON object as an IDObject keyed by its "id" and keeps the whole object as a string.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;

import org.json.JSONException;
import org.json.JSONObject;

public class WareHouseOffline extends IDObject {
	private static final long serialVersionUID = 1L;
	
	String mJsonData;
	
	public WareHouseOffline(JSONObject jo) throws JSONException{
		super(jo.getString("id"));
		mJsonData = jo.toString();
	}
}
