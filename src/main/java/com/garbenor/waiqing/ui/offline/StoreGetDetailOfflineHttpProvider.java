/*
 * Answers a store detail request offline. A queued upload row for the pat_cli_id customer wins;
 * otherwise, for pat_type "1", the record is searched for in the store plan stored for day_time,
 * and if both fail a JSON object holding only the id is returned.
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.Event;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

import org.json.JSONObject;

public class StoreGetDetailOfflineHttpProvider implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String sFunId,Event event, String sUrl, RequestParams rp)
			throws Exception {
		String sCliId = XHttpRunner.getUrlParams(rp, "pat_cli_id");
		OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(sFunId, sCliId);
		JSONObject jo;
		if(data != null){
			jo = new JSONObject(data.mHttpValues);
		}else{
			String sCheckType = XHttpRunner.getUrlParams(rp, "pat_type");
			if("1".equals(sCheckType)){
				//从当天的离线门店计划中查找该记录
				String sDayTime = XHttpRunner.getUrlParams(rp, "day_time");
				RequestParams rpStaff = new RequestParams();
				// The day goes in as "id" because the store plan handler reads plans by that
				// parameter.
				rpStaff.put("id", sDayTime);
				List<StorePlanStaffDayActivity.Record> list = OfflineManager.getInstance().
						readDatas(StorePlanStaffDayActivity.Record.class, rpStaff);
				if(list != null){
					for(StorePlanStaffDayActivity.Record re : list){
						if(re.getId().equals(sCliId)){
							jo = WUtils.itemToJsonObject(re);
							// itemToJsonObject gives the id as "mId", so it is copied to "id" to
							// match the other branches.
							jo.put("id", jo.getString("mId"));
							return jo;
						}
					}
				}
			}
			// Reached for other check types and when no plan record matches.
			jo = new JSONObject();
			jo.put("id", sCliId);
		}
		return jo;
	}

}
