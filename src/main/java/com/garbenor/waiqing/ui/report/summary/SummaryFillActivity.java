/*
 * Form for writing or editing a work summary with photos. onCreate registers add and modify
 * runners for the summary events. onInit fills the summary row from the report being edited or,
 * when none is given, from the draft. The summary text is edited in EditActivity and sent as
 * "summa". When patrol parameters exist, offline values and server replies gain summa fields.
 */
package com.garbenor.waiqing.ui.report.summary;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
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

public class SummaryFillActivity extends ReportFillPhotoActivity<Summary>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportSummaryAdd, new AddRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReportSummaryModify, new ModifyRunner());
	}
	
	@Override
	protected void onInit(Summary p) {
		super.onInit(p);
		// With no report to edit, the draft's text is shown if a draft exists, and otherwise the
		// row stays empty.
		if(p == null){
			if(mDraft != null){
				setInfoItemLaunchInfoResult(R.string.report_summary, 
						new FindActivity.FindResult(mDraft.summa, mDraft.summa));
			}
		}else{
			setInfoItemLaunchInfoResult(R.string.report_summary, 
					new FindActivity.FindResult(p.summa, p.summa));
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = null;
		ba.mTitleTextStringId = R.string.report_summary_fill;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The adapter returned by the base call is ignored, and sections are added to
		// mSectionAdapter, which is returned.
		super.onCreateAdapter();
		InfoItemAdapter iia = new InfoItemAdapter();
		iia.setAutoAddTopBlack(true);
		new FillActivity.FillItemBuilder(R.string.report_summary).launchClass(EditActivity.class)
					.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("summa"))
					.build(iia, this);
		mSectionAdapter.addSection(iia);
		
		addPhotoAdapterSet(mSectionAdapter, false, true);
		
		return mSectionAdapter;
	}

	@Override
	protected int getAddEventCode() {
		return WQEventCode.HTTP_ReportSummaryAdd;
	}

	@Override
	protected int getModifyEventCode() {
		return WQEventCode.HTTP_ReportSummaryModify;
	}

	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		return true;
	}
	
	public String getSummary(){
		// onInit sets both the id and the name of the result to the same text, so this returns the
		// summary text.
		return getFindResultId(R.string.report_summary);
	}

	@Override
	protected int getBizType() {
		return 12;
	}

	@Override
	public String getWaterMaskType() {
		return getString(R.string.report_summary);
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> values = super.buildOfflineHttpValues();
		// Patrol fields are added only when mPatrolParams is set. summa_id copies the "id" value
		// from the base values, which is null if the base put none.
		if(mPatrolParams!=null){
			values.put("summa_num", "1");
			values.put("summa_text", getSummary());
			values.put("summa_id", values.get("id"));
		}
		return values;
	}
	
	private static class AddRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Posts the values map found in the event to the add endpoint.
			HashMap<String, String> values = event.findParam(HashMap.class);
			RequestParams rp = new RequestParams(values);
			JSONObject jo = doPost(event, "/reportups/summaadd", rp);
			// A reply with pat_cli_id gets summa_id from its id and summa_num "1", and is returned
			// to the caller. jo.getString throws if id is absent. Other replies succeed with no
			// return value.
			if(jo.has("pat_cli_id")){
				jo.put("summa_id", jo.getString("id"));
				jo.put("summa_num", "1");
				event.addReturnParam(jo);
			}
			event.setSuccess(true);
		}
	}
	
	private static class ModifyRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Expects the report id as the first event parameter, plus a Summary and a values map
			// found by type.
			String id = (String) event.getParamAtIndex(0);
			Summary p = event.findParam(Summary.class);
			HashMap<String, String> values = event.findParam(HashMap.class);
			RequestParams rp = new RequestParams(values);
			rp.add("id", id);
			JSONObject jo = doPost(event, "/reportedit/summaedit", rp);
			// The posted id is written into the reply before parseAll reads it and before summa_id
			// is copied from it, so summa_id equals the posted id.
			jo.put("id", id);
			event.addReturnParam(JsonParseUtils.parseAll(jo, p));
			// Unlike the add runner, this does not set summa_num.
			if(jo.has("pat_cli_id")){
				jo.put("summa_id", jo.getString("id"));
				event.addReturnParam(jo);
			}
			event.setSuccess(true);
		}
	}
}
