/*
 * Form for writing or editing a daily report. It covers today's date, today's plan, summary, next
 * plan and photos. Fields are prefilled from an intent "data" item or a draft. For each chosen day
 * the activity pushes a data request, and a reply flagged is_next_data can fill the next plan. One
 * date picker serves both dates, steered by mIsTomorrow. Dates are held in milliseconds and sent
 * in seconds. Submission is blocked when the next-plan date is not after today.
 */
package com.garbenor.waiqing.ui.workreport.daily;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpException;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.SimpleViewAdapter;
import com.garbenor.waiqing.ui.workreport.ReportData;
import com.garbenor.waiqing.ui.workreport.SimpleAddRunner;
import com.garbenor.waiqing.ui.workreport.WorkReportFillActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Calendar;
import java.util.HashMap;

public class DailyFillActivity extends WorkReportFillActivity implements View.OnClickListener{
	
	/**
	 * Milliseconds. A value of 0, as when a loaded item has tomorrow_date 0, skips the submit
	 * checks and the title suffix.
	 */
	private long mTomorrowDate;
	/**
	 * Non-null only when an existing report came in through the intent. A draft alone leaves it
	 * null, so no "id" is sent.
	 */
	private DailyItem mDetail;
	private SimpleViewAdapter mNextPlanTipAdapter;
	/**
	 * Set before the picker opens from btnChange, and cleared when the result arrives.
	 */
	private boolean mIsTomorrow;
	
	@Override
	public void onPreSetCustomFieldsLoader() {
		super.onPreSetCustomFieldsLoader();
		
		mCurPlanAdapter.setTitle(R.string.daily_today_plan);
		SimpleViewAdapter adapter = new SimpleViewAdapter(R.layout.daily_adapter_filltomorrow);
		adapter.findViewById(R.id.btnChange).setOnClickListener(this);
		// Kept in a field so removeFillItem can hide it later.
		mSectionAdapter.addSection(adapter);
		mNextPlanTipAdapter = adapter;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults the next-plan date to the day after the base class's today. A loaded item can
		// override it below.
		mTomorrowDate = DateUtils.getTimeNextDay(mTodayDate);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_DailyAdd, 
				new SimpleAddRunner("/workreport/adddaily", DailyItem.class));
		
		mDetail = (DailyItem)getIntent().getSerializableExtra("data");
		DailyItem item = mDetail;
		if(item == null && mPhotoDraft != null)
			item = (DailyItem)mPhotoDraft;
		if(item != null){
			// Item dates are seconds; for example 86400 becomes 86400000 ms.
			mTodayDate = item.today_date * 1000;
			mCurPlanAdapter.setText(item.today_plan);
			mTomorrowDate = item.tomorrow_date * 1000;
			
			replacePhotos(item.pics);
			setInfoItemLaunchInfoResult(getSummaryId(), new FindActivity.FindResult(item.today_summary, item.today_summary));
			setInfoItemLaunchInfoResult(getNextPlanId(), new FindActivity.FindResult(item.tomorrow_content, item.tomorrow_content));
		}
		requestLocateIfNeeded();
		initTabButton(true, mPhotoDraft != null);
		
		// Fetches report data for the chosen day. setUpDetailAdapter handles the reply.
		pushDataEvent();
		updateTodayDate();
	}
	
	@Override
	protected void initData() {
		mDataCode = WQEventCode.HTTP_DailyData;
		mDataUrl = "/workreport/dailydata";
	}
	
	@Override
	public void removeFillItem(String id) {
		super.removeFillItem(id);
		if(id.equals(getNextPlanId()))
			mNextPlanTipAdapter.setIsShow(false);
	}
	
	@Override
	protected void setUpDetailAdapter(ReportData data) {
		super.setUpDetailAdapter(data);
		
		if(data.is_next_data){
			if(!TextUtils.isEmpty(data.next_plan)){
				setInfoItemLaunchInfoResult(getNextPlanId(), new FindActivity.FindResult(data.next_plan, data.next_plan));
				// The next plan is prefilled and the user is told about it. The title is refreshed
				// below even when next_plan is empty.
				showYesNoDialog(R.string.ok, 0, R.string.daily_dialog_has_tomorrow_plan, null);
			}
			updateTomorrowDate();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnChange){
			// Routes the coming onDateChooseResult to the next-plan date.
			mIsTomorrow = true;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mTomorrowDate);
			showDatePicker(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 
					0, 0);
		}
	}
	
	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		if(item.getId().equals(getString(R.string.daily_date))){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mTodayDate);
			showDatePicker(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 
					XApplication.getFixSystemTime(), 0);
		}
	}
	
	@Override
	protected void onDateChooseResult(Calendar c) {
		// Picking tomorrow only retitles the next plan. Picking today resets tomorrow to the
		// following day and fetches that day's data again.
		if(mIsTomorrow){
			mIsTomorrow = false;
			mTomorrowDate = c.getTimeInMillis();
			updateTomorrowDate();
		}else{
			mTodayDate = c.getTimeInMillis();
			mTomorrowDate = DateUtils.getTimeNextDay(mTodayDate);
			pushDataEvent();
			updateTodayDate();
		}
	}
	
	protected void updateTodayDate(){
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.daily_date, 
				DateFormatUtils.format(mTodayDate / 1000, DateFormatUtils.dfBarsYMd));
	}
	
	@Override
	protected HashMap<String, String> buildDataValues() {
		HashMap<String, String> mapValues = super.buildDataValues();
		mapValues.put("date", String.valueOf(mTodayDate / 1000));
		// Sent as "0" with every data request from this form.
		mapValues.put("only_cur_plan", "0");
		return mapValues;
	}
	
	private void updateTomorrowDate(){
		// If the next-plan date is unset, or is the day after today, the plain title stays.
		// Otherwise the date is added, e.g. today D and tomorrow D+3 gives "<next plan>[<D+3 date>
		// <plan>]".
		if(mTomorrowDate == 0
				|| DateUtils.isDateDayEqual(mTomorrowDate, DateUtils.getTimeNextDay(mTodayDate))){
			mNextPlanHandler.setTitle(getNextPlanId());
		}else{
			String date = DateFormatUtils.format(mTomorrowDate / 1000, DateFormatUtils.getDateFormat("y-M-d(E)"));
			String tip = " " + getString(R.string.plan);
			mNextPlanHandler.setTitle(new StringBuilder(getNextPlanId()).append("[" + date + tip + "]").toString());
		}
	}
	
	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> mapValues = super.buildHttpValuesByFillProvider();
		// "id" is sent only when editing a report passed in, which makes the request an edit.
		if(mDetail != null)
			mapValues.put("id", mDetail.getId());
		mapValues.put("today_date", String.valueOf(mTodayDate / 1000));
		mapValues.put("tomorrow_date", String.valueOf(mTomorrowDate / 1000));
		return mapValues;
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> values = super.buildOfflineHttpValues();
		// Offline values also carry the current plan text.
		values.put("today_plan", mCurPlanAdapter.getText());
		return values;
	}
	
	@Override
	protected void onSubmitTabButtonClicked() {
		// The milliseconds are compared exactly, so only identical values hit the "equal" case.
		// Today later than tomorrow hits the other error, and only a valid pair reaches super.
		if(mTomorrowDate != 0 && mTodayDate == mTomorrowDate){
			showYesNoDialog(R.string.ok, 0, R.string.daily_dialog_time_error_e, null);
		}else if(mTomorrowDate != 0 && mTodayDate > mTomorrowDate){
			showYesNoDialog(R.string.ok, 0, R.string.daily_dialog_time_error, null);
		}else{
			super.onSubmitTabButtonClicked();
		}
	}
	
	@Override
	protected void pushAddEvent() {
		// Add and modify share one event code and one value builder. They differ only in the
		// toast, while mDetail decides whether "id" is sent.
		pushEventSuccessFinish(WQEventCode.HTTP_DailyAdd, R.string.toast_add_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_DailyAdd, R.string.toast_modify_success, buildHttpValuesByFillProvider());
	}
	
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		if (event.getEventCode() == WQEventCode.HTTP_DailyAdd) {
			// For the add event the server's message is shown only when it is non-empty, so an
			// empty one shows nothing. Other events go to the base handler.
			if (!TextUtils.isEmpty(e.getMessage())) {
				showYesNoDialog(getString(R.string.ok), null, e.getMessage(), 0, null, null);
			}
		}else{
			super.onHandleXHttpException(event, e);
		}
	}
}
