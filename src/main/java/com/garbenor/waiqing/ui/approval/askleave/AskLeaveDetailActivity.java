/*
 * Shows one leave request's details. onCreate registers runners for the detail (/leave/detail),
 * delete (/leave/del) and approve (/leave/approve) events. The getXxxEventCode overrides hand
 * ApprovalDetailActivity these codes, plus the modify code whose runner AskLeaveFillActivity
 * registers. onCreateAdapter lays out four labeled rows, and onUpdateUI fills them by label once
 * an ApplyItem arrives.
 */
package com.garbenor.waiqing.ui.approval.askleave;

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

public class AskLeaveDetailActivity extends ApprovalDetailActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_LeaveDetail,createGetDetailRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_LeaveDelete,
				new SimpleDeleteRunner("/leave/del"));
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_LeaveApprove,
				new ApprovalProcessDetailHandler.AgreeRunner("/leave/approve"));
	}
	
	/**
	 * Public and static, so the runner can be built without an instance of this activity. It
	 * parses the response into AskLeaveActivity.Leave.
	 */
	public static XHttpRunner createGetDetailRunner(){
		return new SimpleGetDetailRunner("/leave/detail", AskLeaveActivity.Leave.class);
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		
		InfoItemAdapter itemAdapter = new InfoItemAdapter();
		itemAdapter.setAutoAddTopBlack(true);
		// These string ids are also the keys that onUpdateUI passes to updateInfoItem, so a label
		// changed here must change there too.
		itemAdapter.addDetailItem(R.string.ask_leave_content);
		itemAdapter.addDetailItem(R.string.ask_leave_date);
		itemAdapter.addDetailItem(R.string.ask_leave_apply_time);
		itemAdapter.addDetailItem(R.string.ask_leave_explain);
		setCustomFieldsLoader(itemAdapter);
		mSectionAdapter.addSection(itemAdapter);
		
		// The shared approval sections are appended after the leave rows.
		addCommonAdapter();
		
		return mSectionAdapter;
	}

	@Override
	public int getDeleteEventCode() {
		return WQEventCode.HTTP_LeaveDelete;
	}

	@Override
	protected int getDetailEventCode() {
		return WQEventCode.HTTP_LeaveDetail;
	}

	@Override
	public int getApproveEventCode() {
		return WQEventCode.HTTP_LeaveApprove;
	}

	@Override
	protected int getModifyEventCode() {
		return WQEventCode.HTTP_LeaveModify;
	}
	
	@Override
	public void onUpdateUI(ApplyItem applyItem){
		super.onUpdateUI(applyItem);
		
		// Builds "uname,<approval_qing with typename>". String.valueOf turns a null uname into
		// "null" rather than failing.
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.ask_leave_content, 
				new StringBuilder(String.valueOf(applyItem.uname)).append(",").append(
						getString(R.string.approval_qing, applyItem.typename)).toString());
		
		// The start and end are formatted together into one range string with the dfBarsYMdHm
		// format.
		String time = WUtils.getAskLeaveTime(applyItem.start_time, applyItem.end_time, DateFormatUtils.dfBarsYMdHm);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.ask_leave_date, time);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.ask_leave_apply_time, DateFormatUtils.format(applyItem.time_create,DateFormatUtils.dfBarsYMdHm));
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.ask_leave_explain, applyItem.explain);
	}
}
