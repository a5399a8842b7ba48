/*
 * Answers an offline request from the response cached under the id that OfflineManager builds from
 * its url and parameters, and returns an empty JSONObject when nothing is cached.
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.db.XDB;

import org.json.JSONObject;

public class HttpCacheDataOfflineHttpProvider implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String funId, Event event, String url,RequestParams rp) throws Exception {
		HttpCacheData data = XDB.getInstance().readById(OfflineManager.buildHttpCacheDataId(url, rp), HttpCacheData.class,true);
		return data == null ? new JSONObject():new JSONObject(data.mJson);
	}

}
