/*
 * Form for creating or editing a competitor report with brand, remark and photos. onCreate
 * registers its own add and modify runners, onInit prefills the brand from the edited report or a
 * saved draft, and onCreateAdapter appends the brand, remark and photo sections. Online saves go
 * through AddRunner or ModifyRunner, which post the form map. Offline saves use
 * buildOfflineHttpValues, which adds compete fields when patrol parameters are present.
 */
package com.garbenor.waiqing.ui.report.compete;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.report.ReportFillPhotoActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class CompeteFillActivity extends ReportFillPhotoActivity<Compete>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runners are keyed by the same codes that getAddEventCode and getModifyEventCode
		// return, so those must stay in step.
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportCompeteAdd,new AddRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportCompeteModify,new ModifyRunner());
	}
	
	@Override
	protected void onInit(Compete p) {
		super.onInit(p);
		
		// An existing report takes precedence over a draft. The brand is passed as both values of
		// the find result, so whichever value getBrand reads back is the brand text.
		if( p != null){
			setInfoItemLaunchInfoResult(R.string.report_compete_brand, 
					new FindActivity.FindResult(p.brand, p.brand));
		}else if( mDraft != null){
			setInfoItemLaunchInfoResult(R.string.report_compete_brand, 
					new FindActivity.FindResult(mDraft.brand, mDraft.brand));
		}
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		// The brand row opens EditActivity and sends its result under the HTTP key brand.
		new FillActivity.FillItemBuilder(R.string.report_compete_brand)
			.launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("brand"))
			.build(adapter, this);
		
		addRemarkFillItem(adapter);
		
		mSectionAdapter.addSection(adapter);
		
		addPhotoAdapterSet(mSectionAdapter, false,true);
				
		return mSectionAdapter;
	}

	@Override
	protected int getAddEventCode() {
		return WQEventCode.HTTP_ReportCompeteAdd;
	}

	@Override
	protected int getModifyEventCode() {
		return WQEventCode.HTTP_ReportCompeteModify;
	}

	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		return true;
	}
	
	public String getBrand(){
		return getFindResultId(R.string.report_compete_brand);
	}
	
	private static class AddRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>)event.findParam(HashMap.class);
			RequestParams params = new RequestParams(map);
			// Only a reply carrying pat_cli_id is returned to the caller, with its id copied to
			// compete_id and compete_num fixed at 1. Otherwise success is still set but no data is
			// returned.
			JSONObject jo = doPost(event, "/reportups/competeadd", params);
			if(jo.has("pat_cli_id")){
				jo.put("compete_id", jo.getString("id"));
				jo.put("compete_num", "1");
				event.addReturnParam(jo);
			}
			event.setSuccess(true);
		}
	}
	
	private static class ModifyRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			// Expects the record id as the first parameter, with a Compete and a HashMap among the
			// others. The id is added to the posted params and written back into the reply.
			String id = (String)event.getParamAtIndex(0);
			Compete compete = event.findParam(Compete.class);
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>)event.findParam(HashMap.class);
			RequestParams params = new RequestParams(map);
			params.add("id", id);
			JSONObject jo = doPost(event, "/reportedit/competeedit", params);
			jo.put("id", id);
			
			// The parseAll result for the reply and the passed Compete is returned first. A reply
			// that has pat_cli_id is returned a second time as raw JSON with compete_id set.
			event.addReturnParam(JsonParseUtils.parseAll(jo,compete));
			if(jo.has("pat_cli_id")){
				jo.put("compete_id", jo.getString("id"));
				event.addReturnParam(jo);
			}
			event.setSuccess(true);
		}
	}
	
	@Override
	protected int getBizType() {
		return 11;
	}

	@Override
	public String getWaterMaskType() {
		return getString(R.string.jingpin);
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> paramsMap = super.buildOfflineHttpValues();
		// Patrol entries also carry compete_name, a count of 1, and a compete_id equal to the id
		// already in the base map. Without mPatrolParams the base map is returned unchanged.
		if( mPatrolParams != null){
			paramsMap.put("compete_name", getBrand());
			paramsMap.put("compete_num", "1");
			paramsMap.put("compete_id", paramsMap.get("id"));
		}
		return paramsMap;
	}
	
}
