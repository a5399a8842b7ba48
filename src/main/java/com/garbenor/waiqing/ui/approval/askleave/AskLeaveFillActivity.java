/*
 * Form for creating or editing a leave request. onCreate adds a submit tab and registers the add
 * (/leave/add) and modify (/leave/update) runners. When the intent extra "data" holds a Leave,
 * onCreate prefills the form from it. onCreateAdapter stacks these sections: the type picker,
 * start and end times, an optional explanation, photos and approval items. Submit first shows a
 * confirmation dialog. pushAddEvent and pushModifyEvent send the values gathered by each row's
 * provider, and modify also passes mId.
 */
package com.garbenor.waiqing.ui.approval.askleave;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.a.extention.fillitem.StartAndEndTimeFillHandler;
import com.garbenor.waiqing.ui.approval.ApprovalAddRunner;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class AskLeaveFillActivity extends ApprovalFillActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTabButtonAdapter.addItem(R.string.submit,R.drawable.tab_btn_done);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_LeaveAdd, 
				new ApprovalAddRunner("/leave/add", AskLeaveActivity.Leave.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_LeaveModify, 
				new ApprovalAddRunner("/leave/update", AskLeaveActivity.Leave.class));
		
		// A null extra means a new request, and the form stays blank.
		AskLeaveActivity.Leave leave = (AskLeaveActivity.Leave) getIntent().getSerializableExtra("data");
		if (leave != null) {
			// The leave length is computed directly from the stored start and end, since no picker
			// result triggers it here.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.ask_leave_length, WUtils.getAskLeaveDisDay(leave.start_time, leave.end_time));
			// In each FindResult the first argument is the raw value: the type id, or a timestamp
			// as text. The second is the text shown, for example the time formatted with
			// getYMdHm().
			setInfoItemLaunchInfoResult(R.string.ask_leave_type, new FindActivity.FindResult(leave.type, leave.typename));
			setInfoItemLaunchInfoResult(R.string.ask_leave_start_time, new FindActivity.FindResult(String.valueOf(leave.start_time), DateFormatUtils.format(leave.start_time, DateFormatUtils.getYMdHm())));
			setInfoItemLaunchInfoResult(R.string.ask_leave_end_time, new FindActivity.FindResult(String.valueOf(leave.end_time), DateFormatUtils.format(leave.end_time, DateFormatUtils.getYMdHm())));
			setInfoItemLaunchInfoResult(R.string.ask_leave_explain, new FindActivity.FindResult(leave.explain, leave.explain));
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.ask_leave_fill;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter =  new SectionAdapter();
		InfoItemAdapter infoItemAdapter = new InfoItemAdapter();
		infoItemAdapter.setAutoAddTopBlack(true);
		
		FillActivity.FillItemBuilder builder = new FillActivity.FillItemBuilder(R.string.ask_leave_type);
		// The type row opens AskLeaveTypeActivity and sends the picked result as "type_id". It is
		// also one of the items listed in the submit dialog.
		builder.launchClass(AskLeaveTypeActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("type_id"))
			.isSubmitInfoDialogItems(true)
			.build(infoItemAdapter, this);
		
		mSectionAdapter.addSection(infoItemAdapter);

		infoItemAdapter = new InfoItemAdapter();
		infoItemAdapter.setAutoAddTopBlack(true);
		
		StartAndEndTimeFillHandler fillHandler = new StartAndEndTimeFillHandler();
		// The start and end pickers include the time of day, matching the minute-precision formats
		// used to prefill them.
		fillHandler.setHasTime(true);
		fillHandler.addFillItems(this, infoItemAdapter);
		
		mSectionAdapter.addSection(infoItemAdapter);
		
		infoItemAdapter = new InfoItemAdapter();
		infoItemAdapter.setAutoAddTopBlack(true);
		builder = new FillActivity.FillItemBuilder(R.string.ask_leave_explain);
		builder.launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("explain"))
			.canEmpty(true)
			.build(infoItemAdapter, this);
		
		mSectionAdapter.addSection(infoItemAdapter);
		
		// Custom fields attach to the explanation adapter, the last info section built here.
		setCustomFieldsLoader(infoItemAdapter);
		
		addPhotoAdapterSet(mSectionAdapter, false, false);
		
		addApprovalItemsAdapter(mSectionAdapter);

		return mSectionAdapter;
	}
	
	@Override
	public void setInfoItemLaunchInfoResult(String eventCodeOrName, FindActivity.FindResult result) {
		super.setInfoItemLaunchInfoResult(eventCodeOrName, result);
		// Only a result for the combined date item updates the length, recomputed from that
		// result's start_time and end_time. Results for other rows leave it unchanged.
		if (eventCodeOrName.equals(getString(R.string.ask_leave_date))) {
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.ask_leave_length, WUtils.getAskLeaveDisDay(result.start_time, result.end_time));
		}
	}
	
	@Override
	protected void onSubmitTabButtonClicked() {
		// Submitting does not send at once. It shows a dialog listing getSubmitInfoDialogItems().
		showSubmitInfoDialog(getSubmitInfoDialogItems());
	}

	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_LeaveAdd, R.string.sumbit_success,buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		// mId identifies which existing request the update applies to.
		pushEventSuccessFinish(WQEventCode.HTTP_LeaveModify, R.string.toast_modify_success, buildHttpValuesByFillProvider(),mId);
	}
}
