/*
 * Shows one travel request read-only and wires the actions on it. onCreate registers the runners
 * for "/travel/detail", "/travel/del" and "/travel/approve". The get*EventCode overrides tell the
 * base class which codes to push. Modify returns HTTP_TravelModify, whose runner is registered in
 * TravelFillActivity, not here. onCreateAdapter creates four info rows keyed by string ids, and
 * onUpdateUI later fills them by the same ids.
 */
package com.garbenor.waiqing.ui.approval.travel;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalDetailActivity;
import com.garbenor.waiqing.ui.approval.ApprovalProcessDetailHandler;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class TravelDetailActivity extends ApprovalDetailActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_TravelDetail, createGetDetailRunner());
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_TravelDelete, new SimpleDeleteRunner("/travel/del"));
		mEventManager.registerEventRunner(WQEventCode.HTTP_TravelApprove, new ApprovalProcessDetailHandler.AgreeRunner("/travel/approve"));
	}

	/**
	 * Static, so a detail runner for Travel can be built without an instance of this activity.
	 */
	public static XHttpRunner createGetDetailRunner(){
		return new SimpleGetDetailRunner("/travel/detail", TravelActivity.Travel.class);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		
		mSectionAdapter = new SectionAdapter();
		InfoItemAdapter infoItemAdapter = new InfoItemAdapter();
		infoItemAdapter.setAutoAddTopBlack(true);
		// These four ids must match the ids passed to updateInfoItem in onUpdateUI. A row added
		// here but never updated keeps whatever the adapter shows by default.
		infoItemAdapter.addDetailItem(R.string.travel_content);
		infoItemAdapter.addDetailItem(R.string.travel_date);
		infoItemAdapter.addDetailItem(R.string.travel_apply_time);
		infoItemAdapter.addDetailItem(R.string.travel_explain);
		// The custom-fields loader is attached to the info section before that section is added to
		// mSectionAdapter.
		setCustomFieldsLoader(infoItemAdapter);
		mSectionAdapter.addSection(infoItemAdapter);
		addCommonAdapter();
		
		return mSectionAdapter;
	}

	@Override
	public int getApproveEventCode() {
		return WQEventCode.HTTP_TravelApprove;
	}

	@Override
	public int getDeleteEventCode() {
		return WQEventCode.HTTP_TravelDelete;
	}

	@Override
	protected int getDetailEventCode() {
		return WQEventCode.HTTP_TravelDetail;
	}

	@Override
	protected int getModifyEventCode() {
		return WQEventCode.HTTP_TravelModify;
	}

	@Override
	public void onUpdateUI(ApplyItem item) {
		super.onUpdateUI(item);

		// The cast assumes the detail runner produced a TravelActivity.Travel. That holds for
		// items built by createGetDetailRunner.
		TravelActivity.Travel travel = (TravelActivity.Travel) item;
		// The content row joins applicant name and type name with a comma, for example
		// "Li,Business trip".
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.travel_content, travel.uname + "," + travel.typename); 
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.travel_date, 
				WUtils.getAskLeaveTime(travel.start_time,travel.end_time,DateFormatUtils.dfBarsYMdHm)
				); 
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.travel_apply_time, 
				DateFormatUtils.format(travel.time_create,DateFormatUtils.dfBarsYMdHm)
				);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.travel_explain, 
				travel.explain
				);
		
	}

}
