/*
 * Form for creating or editing a travel request. onCreate adds a Submit tab button and registers
 * add and update runners on "/travel/add" and "/travel/update". If the intent carries a Travel
 * under "data", it prefills the form from it. onCreateAdapter builds three sections: a type picker
 * sent as "type_id", a start/end time pair, and an optional explanation sent as "explain". The
 * photo and approval sections follow. Submitting shows a confirm dialog. pushAddEvent or
 * pushModifyEvent then sends the values built by the fill providers, and the modify call also
 * passes mId.
 */
package com.garbenor.waiqing.ui.approval.travel;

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

public class TravelFillActivity extends ApprovalFillActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabButtonAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_TravelAdd, new ApprovalAddRunner("/travel/add", TravelActivity.Travel.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_TravelModify, new ApprovalAddRunner("/travel/update", TravelActivity.Travel.class));
		
		// mSectionAdapter is assigned only in onCreateAdapter, so this prefill depends on that
		// having run during super.onCreate. A missing "data" extra means a new request and skips
		// the prefill.
		TravelActivity.Travel travel = (TravelActivity.Travel)getIntent().getSerializableExtra("data");
		if(travel != null){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.travel_length, WUtils.getAskLeaveDisDay(travel.start_time,travel.end_time)); 
			
			setInfoItemLaunchInfoResult(R.string.travel_type, new FindActivity.FindResult(travel.type,travel.typename));
			// The value is the raw timestamp as a string and the label is its formatted date. For
			// example, start_time 1700000000000 is stored as "1700000000000" and shown as
			// year-month-day hour:minute.
			setInfoItemLaunchInfoResult(R.string.ask_leave_start_time, new FindActivity.FindResult(String.valueOf(travel.start_time),DateFormatUtils.format(travel.start_time, DateFormatUtils.getYMdHm())));
			setInfoItemLaunchInfoResult(R.string.ask_leave_end_time, new FindActivity.FindResult(String.valueOf(travel.end_time),DateFormatUtils.format(travel.end_time, DateFormatUtils.getYMdHm())));
			setInfoItemLaunchInfoResult(R.string.travel_explain, new FindActivity.FindResult(travel.explain,travel.explain));
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.travel_fill_title;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		InfoItemAdapter infoItemAdapter = new InfoItemAdapter();
		infoItemAdapter.setAutoAddTopBlack(true);
		// The picker launches TravelTypeActivity. isSubmitInfoDialogItems(true) puts this row in
		// the confirm dialog that onSubmitTabButtonClicked shows.
		new FillActivity.FillItemBuilder(R.string.travel_type).launchClass(TravelTypeActivity.class)
			.isSubmitInfoDialogItems(true)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("type_id"))
			.build(infoItemAdapter, this);
		mSectionAdapter.addSection(infoItemAdapter);
		
		infoItemAdapter = new InfoItemAdapter();
		infoItemAdapter.setAutoAddTopBlack(true);
		// setHasTime(true) makes the start and end items ask for a time as well as a date. This
		// matches the minute-precision format used in the prefill.
		new StartAndEndTimeFillHandler().setHasTime(true).addFillItems(this, infoItemAdapter);
		mSectionAdapter.addSection(infoItemAdapter);
		
		infoItemAdapter = new InfoItemAdapter();
		infoItemAdapter.setAutoAddTopBlack(true);
		// canEmpty(true) lets the explanation be left blank. The type row sets no such flag.
		new FillActivity.FillItemBuilder(R.string.travel_explain).launchClass(EditActivity.class).httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("explain")).
			canEmpty(true)
			.build(infoItemAdapter,this);
		mSectionAdapter.addSection(infoItemAdapter);
		// The custom fields go onto the explanation section, which was already added to
		// mSectionAdapter one line above.
		setCustomFieldsLoader(infoItemAdapter);
		addPhotoAdapterSet(mSectionAdapter, false,false);
		
		addApprovalItemsAdapter(mSectionAdapter);
		return mSectionAdapter;
	}
	
	@Override
	public void setInfoItemLaunchInfoResult(String id, FindActivity.FindResult result) {
		super.setInfoItemLaunchInfoResult(id, result);
		// Only a result for the travel_date id recomputes the travel_length row from its start and
		// end times. Results for other ids change only their own row through super.
		if(id.equals(getString(R.string.travel_date))){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.travel_length, WUtils.getAskLeaveDisDay(result.start_time,result.end_time)); 
		}
	}
	
	@Override
	protected void onSubmitTabButtonClicked() {
		showSubmitInfoDialog(getSubmitInfoDialogItems());
	}

	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_TravelAdd,R.string.sumbit_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		// Unlike pushAddEvent, this also passes mId, so the update targets the existing record.
		pushEventSuccessFinish(WQEventCode.HTTP_TravelModify, R.string.toast_modify_success, 
				buildHttpValuesByFillProvider(),mId);
	}

}
