/*
 * Answers a list request offline by building the response from the upload rows queued under sFunId
 * instead of calling the server. Rows are sorted by descending id string, the same order as
 * OfflineUploadDataProvider.onReadAll, and each becomes one element of the "list" array.
 */
package com.garbenor.waiqing.ui.offline;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadOfflineUploadDataHttpProvider implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String sFunId,Event event, String sUrl, RequestParams rp)
			throws Exception {
		HashMap<String, OfflineUploadData> map = OfflineManager.getInstance().readOfflineUploadDatas(sFunId);
		final List<OfflineUploadData> list = new ArrayList<OfflineUploadData>(map.values());
		Collections.sort(list, new Comparator<OfflineUploadData>() {
			@Override
			public int compare(OfflineUploadData oo1, OfflineUploadData oo2) {
				return oo2.getId().compareTo(oo1.getId());
			}
		});
		// The raw row map, keyed by id, is handed back as the event's return parameter next to the
		// JSON.
		event.addReturnParam(map);
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		for(OfflineUploadData o : list){
			JSONObject joItem = new JSONObject(o.mHttpValues);
			String sPicHttpName = null;
			if(joItem.has(OfflineUploadData.KEY_PicHttpName)){
				sPicHttpName = joItem.getString(OfflineUploadData.KEY_PicHttpName);
			}
			// The picture field is stored as a JSON array string; parsing it puts a real array in
			// the response. This throws if the named field is missing or is not an array.
			if(!TextUtils.isEmpty(sPicHttpName)){
				String sPicValue = joItem.getString(sPicHttpName);
				JSONArray jaPic = new JSONArray(sPicValue);
				joItem.put(sPicHttpName, jaPic);
			}
			ja.put(joItem);
		}
		jo.put("list", ja);
		return jo;
	}

}
