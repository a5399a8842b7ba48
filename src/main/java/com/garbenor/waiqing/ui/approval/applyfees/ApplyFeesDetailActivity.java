/*
 * Shows one fee application. onCreate registers runners for fetching ("/cost/detail"), deleting
 * and approving, and the get*EventCode overrides hand those codes to the inherited detail flow.
 * The info section lists type, amount, apply time and explanation rows, followed by the inherited
 * common sections. onUpdateUI lets the parent update run first and then writes the formatted
 * creation time into the apply-time row.
 */
package com.garbenor.waiqing.ui.approval.applyfees;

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
import com.garbenor.waiqing_dichan.R;

public class ApplyFeesDetailActivity extends ApprovalDetailActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ApplyFeesDetail, createGetDetailRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ApplyFeesDelete, new SimpleDeleteRunner("/cost/del"));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ApplyFeesApprove, new ApprovalProcessDetailHandler.AgreeRunner("/cost/approve"));
	}
	
	
	/**
	 * This method is static so the same detail runner can be built without an instance. Each call
	 * returns a new runner that parses the response into AFees.
	 */
	public static XHttpRunner createGetDetailRunner(){
		return new SimpleGetDetailRunner("/cost/detail",ApplyFeesActivity.AFees.class);
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		infoAdapter.setAutoAddTopBlack(true);
		infoAdapter.addDetailItem(R.string.apply_fees_type);
		// The amount row is rendered through mMoneyDisplayer rather than shown as raw text.
		infoAdapter.addDetailItem(R.string.apply_fees_quota).displayer(mMoneyDisplayer);
		// This row is later looked up by the same string id in onUpdateUI, so the two ids must
		// stay equal.
		infoAdapter.addDetailItem(R.string.apply_fees_apply_time);
		infoAdapter.addDetailItem(R.string.apply_fees_explain);
		setCustomFieldsLoader(infoAdapter);
		mSectionAdapter.addSection(infoAdapter);
		
		addCommonAdapter();
		
		return mSectionAdapter;
	}
	
	@Override
	protected void onInitApplyItem() {
		super.onInitApplyItem();
		addObjectToFindResultProvider(new ApplyFeesObjectToFindResultProvider());
	}
	
	@Override
	public int getApproveEventCode() {
		return WQEventCode.HTTP_ApplyFeesApprove;
	}

	@Override
	public int getDeleteEventCode() {
		return WQEventCode.HTTP_ApplyFeesDelete;
	}
	
	@Override
	protected int getDetailEventCode() {
		return WQEventCode.HTTP_ApplyFeesDetail;
	}
	
	/**
	 * No runner for the modify code is registered here; ApplyFeesFillActivity registers it against
	 * "/cost/update".
	 */
	@Override
	protected int getModifyEventCode() {
		return WQEventCode.HTTP_ApplyFeesModify;
	}
	
	@Override
	public void onUpdateUI(ApplyItem item) {
		super.onUpdateUI(item);
		// item.time_create is formatted with the dfBarsYMdHm pattern (date, hours and minutes) and
		// placed in the row keyed by apply_fees_apply_time.
		InfoItemAdapter.updateInfoItem(mSectionAdapter,R.string.apply_fees_apply_time,DateFormatUtils.format(item.time_create, DateFormatUtils.dfBarsYMdHm));
	}

}
