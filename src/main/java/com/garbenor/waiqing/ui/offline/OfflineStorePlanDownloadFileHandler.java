/*
 * Replaces the locally stored offline store plans with the contents of a downloaded JSON file and
 * serves them back by day. onHandleDownloadFile first calls deleteAll, then saves one
 * OfflineStorePlan per entry of the file's "list" array, built from the entry's "date" and the
 * records parsed from its "data". readDatas later reads a plan by the request's "id" parameter.
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineStorePlanDownloadFileHandler extends OfflineManager.DownloadFileHanlder{

	@Override
	public boolean onHandleDownloadFile(String sDownloadFilePath, Class<?> clazz)
			throws Exception {
		// Clearing happens before reading the file, so a file that fails to read or parse still
		// leaves the store empty.
		deleteAll(clazz);
		String sJson = FileHelper.readFileToString(sDownloadFilePath);
		JSONObject jo = new JSONObject(sJson);
		// A file without "list" still returns true, with the store left empty by the deleteAll
		// above.
		if(jo.has("list")){
			JSONArray jaList = jo.getJSONArray("list");
			int count = jaList.length();
			for(int i = 0;i < count;i++){
				JSONObject joItem = jaList.getJSONObject(i);
				String sDate = joItem.getString("date");
				List<StorePlanStaffDayActivity.Record> list = JsonParseUtils.parseArrays(joItem, "data", StorePlanStaffDayActivity.Record.class);
				XDB.getInstance().updateOrInsert(new OfflineStorePlan(sDate, list), true);
			}
			return true;
		}
		return true;
	}
	
	@Override
	public <T> void deleteAll(Class<T> clazz) {
		// The clazz argument is not used: only OfflineStorePlan rows are deleted, and
		// clearRecordUploaded is called with them.
		XDB.getInstance().deleteAll(OfflineStorePlan.class, true);
		OfflineManager.getInstance().clearRecordUploaded();
	}

	@Override
	public <T> List<T> readDatas(Class<T> clazz, RequestParams rp) {
		String sId = XHttpRunner.getUrlParams(rp, "id");
		
		OfflineStorePlan sp = XDB.getInstance().readById(sId, OfflineStorePlan.class, true);
		// Returns null, not an empty list, when no plan is stored under that id; the cast is
		// unchecked, so callers must ask for the Record class.
		return sp != null ? (List<T>) sp.mRecords : null;
	}
}
