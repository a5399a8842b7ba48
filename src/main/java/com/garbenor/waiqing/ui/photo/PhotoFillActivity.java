/*
 * Form for creating or editing a photo report. onCreate registers the add and modify runners and a
 * type-list runner for "/photo/typelist". onCreateAdapter lays out sections in order: the wifi
 * tip, the type picker and location, customer, remark and custom fields, and photos. The type
 * picker opens PhotoTypeActivity and sends photo_type_id and photo_type_name, and setValue puts a
 * saved type back into it. For offline patrol use, buildOfflineHttpValues adds photo counts and
 * ids.
 */
package com.garbenor.waiqing.ui.photo;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.extention.fillitem.FillNoWhenNoOptionFillItemHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.LocationFillItemHandler;
import com.garbenor.waiqing.ui.approval.ApprovalTypeActivity;
import com.garbenor.waiqing.ui.report.ReportFillPhotoActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class PhotoFillActivity extends ReportFillPhotoActivity<Photo>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set while the base setup runs.
		mInfoItemRemarkTextId = R.string.photo_remark;
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(WQEventCode.HTTP_PhotoAdd, new AddRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_PhotoModify, new ModifyRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_PhotoGetType, new ApprovalTypeActivity.GetRunner("/photo/typelist"));
		setPhotoHttpName("photo");
	}
	
	@Override
	protected int getAddEventCode() {
		return WQEventCode.HTTP_PhotoAdd;
	}
	
	@Override
	protected int getModifyEventCode() {
		return WQEventCode.HTTP_PhotoModify;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		
		addWifiTipAdapter(mSectionAdapter);
		
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		// FillNoWhenNoOptionFillItemHandler is given the type-list event code registered in
		// onCreate.
		new FillActivity.FillItemBuilder(R.string.type).launchClass(PhotoTypeActivity.class).idPlugin(
				new FillNoWhenNoOptionFillItemHandler(WQEventCode.HTTP_PhotoGetType))
		.httpProvider(new FillActivity.TwoParamFillFindResultToHttpValueProvider("photo_type_id", "photo_type_name"))
		.build(infoAdapter, this);
		
		new LocationFillItemHandler().addFillItem(com.garbenor.library.R.string.location, infoAdapter, this);
		mSectionAdapter.addSection(infoAdapter);
		
		infoAdapter = new InfoItemAdapter().setAutoAddTopBlack(true);
		addCustomerFillItem(infoAdapter, true);
		addRemarkFillItem(infoAdapter);
		
		setCustomFieldsLoader(infoAdapter);
		mSectionAdapter.addSection(infoAdapter);
		
		addPhotoAdapterSet(mSectionAdapter, true, true);
		return mSectionAdapter;
	}

	@Override
	public void setValue(Photo item) {
		super.setValue(item);
		
		// The picker is restored from the item's stored id and name, the same pair the http
		// provider sends.
		setInfoItemLaunchInfoResult(R.string.type, new FindActivity.FindResult(item.photo_type_id, item.photo_type_name));
	}
	
	@Override
	protected int getBizType() {
		return 9;
	}
	
	@Override
	public String getWaterMaskType() {
		return getString(R.string.camera_upload);
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> values = super.buildOfflineHttpValues();
		// Only with patrol params; e.g. 3 photos gives photo_num "1", photo_photo_num "3", and
		// photo_id copied from "id".
		if(mPatrolParams != null){
			values.put("photo_num", "1");
			values.put("photo_photo_num", String.valueOf(getPhotoCount()));
			// If values has no "id" key, photo_id is stored as null.
			values.put("photo_id", values.get("id"));
		}
		return values;
	}
	
	private static class AddRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			Class<Photo> c = Photo.class;
			// The request body comes from the first HashMap parameter found on the event.
			RequestParams params = new RequestParams(event.findParam(HashMap.class));

			JSONObject jo = doPost(event, "/photo/add", params);
			// The parsed Photo is always the first return value; the raw JSON follows only for
			// patrol replies.
			event.addReturnParam(JsonParseUtils.buildObject(c, jo));
			if(jo.has("pat_cli_id")){
				// getString throws JSONException if the reply has no "id", so the event ends
				// before setSuccess.
				jo.put("photo_id", jo.getString("id"));
				jo.put("photo_num", "1");
				event.addReturnParam(jo);
			}
			event.setSuccess(true);
		}
	
	}
	
private static class ModifyRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			// Expects the record id as the first event parameter and the Photo being edited among
			// the rest.
			String id = (String) event.getParamAtIndex(0);
			final Photo p = event.findParam(Photo.class);
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			params.add("id", id);
			
			
			JSONObject jo = doPost(event, "/photo/edit", params);
			// The id is written into the reply so parseAll copies it into p along with the server
			// fields.
			jo.put("id", id);
			event.addReturnParam(JsonParseUtils.parseAll(jo, p));
			if(jo.has("pat_cli_id")){
				jo.put("photo_id", jo.getString("id"));
				// Unlike add, no photo_num is added here.
				event.addReturnParam(jo);
			}
			event.setSuccess(true);
		}
	}
}
