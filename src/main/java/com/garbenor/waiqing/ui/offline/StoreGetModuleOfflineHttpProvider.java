/*
 * Offline answer to the store module request: returns "modules" as the fixed list of strings "2"
 * through "11", whatever the function, URL or parameters.
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetModuleOfflineHttpProvider implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String sFunId,Event event, String sUrl, RequestParams rp)
			throws Exception {
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		ja.put("2");
		ja.put("3");
		ja.put("4");
		ja.put("5");
		ja.put("6");
		ja.put("7");
		ja.put("8");
		ja.put("9");
		ja.put("10");
		ja.put("11");
		jo.put("modules", ja);
		return jo;
	}

}
