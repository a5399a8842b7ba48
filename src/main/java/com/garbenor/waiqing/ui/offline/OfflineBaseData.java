/*
 * Wraps a JSON object as an IDObject keyed by its "id" string, keeping the whole object serialized
 * in mJsonData; getString throws JSONException when "id" is missing.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineBaseData extends IDObject{
	
	public OfflineBaseData(JSONObject jo) throws JSONException {
		super(jo.getString("id"));
		mJsonData = jo.toString();
	}
	
	public String mJsonData;
	
	private static final long serialVersionUID = 1L;
}
