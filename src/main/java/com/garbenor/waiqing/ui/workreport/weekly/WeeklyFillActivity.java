/*
 * Form for writing or editing a weekly report. onCreate prefills the week, plans, summary and
 * photos from the intent's data extra, or from a photo draft when there is none. With neither, and
 * no input date, it picks a default week. The chosen week lives in mTodayDate; the week picker
 * updates it, and the data request and the submitted week and next_week values are built from it.
 * Add and modify push the same add event code, and HTTP errors for that code show the server
 * message in a dialog.
 */
package com.garbenor.waiqing.ui.workreport.weekly;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpException;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.workreport.ReportData;
import com.garbenor.waiqing.ui.workreport.SimpleAddRunner;
import com.garbenor.waiqing.ui.workreport.WorkReportFillActivity;
import com.garbenor.waiqing.ui.workreport.WorkReportUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.utils.WeekDialogProxy;
import com.garbenor.waiqing_dichan.R;

import java.util.Calendar;
import java.util.HashMap;

import net.simonvt.datepicker.DatePicker;

public class WeeklyFillActivity extends WorkReportFillActivity implements WeekDialogProxy.OnDateSetListener{

	/**
	 * Set only from the intent extra; when it is set, its id is added to the submitted values.
	 */
	private WeeklyItem mDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WeeklyItem wi = (WeeklyItem) getIntent().getSerializableExtra("data");
		// Only the intent item is kept here, not the draft, so a report prefilled from a draft is
		// submitted without an id.
		mDetail = wi;
		// The runner is registered before anything can push this code.
		mEventManager.registerEventRunner(WQEventCode.HTTP_WeeklyAdd, new SimpleAddRunner("/workreport/addweekly", WeeklyItem.class));
		
		if(wi == null && mPhotoDraft != null){
			wi = (WeeklyItem) mPhotoDraft;
		}
		
		if(wi != null){
			// Editing moves the form to the report's own week.
			mTodayDate = WorkReportUtils.getWeekTimeMillis(wi.week);
			
			mCurPlanAdapter.setText(wi.week_plan);
			
			setInfoItemLaunchInfoResult(getSummaryId(), new FindActivity.FindResult(wi.week_summary, wi.week_summary));
			
			setInfoItemLaunchInfoResult(getNextPlanId(), new FindActivity.FindResult(wi.next_content, wi.next_content));
			
			replacePhotos(wi.pics);
		}else if(hasInputDate() == false){
			Calendar cal = DateUtils.ThreadLocalCalendar.get();
			cal.setTimeInMillis(mTodayDate);
			
			// Early in the week (Monday/Tuesday) default to the previous week
			final int week = cal.get(Calendar.DAY_OF_WEEK);
			// Example: Tuesday gives DAY_OF_WEEK 3, which is below WEDNESDAY (4), so the previous
			// week is used. Sunday (1) is excluded and keeps the current week.
			if(week != Calendar.SUNDAY && week < Calendar.WEDNESDAY){
				mTodayDate = DateUtils.getPrevWeek(mTodayDate);
			}
		}
		
		requestLocateIfNeeded();
		
		initTabButton(true, mPhotoDraft != null);
		
		// The data request and the date label come after mTodayDate is settled, so both use the
		// chosen week.
		pushDataEvent();
		
		updateDate();
		
	}
	
	@Override
	protected void initData() {
		mDataCode = WQEventCode.HTTP_WeeklyData;
		mDataUrl = "/workreport/weeklydata";
	}

	@Override
	public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();
		
		mCurPlanAdapter.setTitle(R.string.weekly_cur_plan);
		
		return mSectionAdapter;
	}


	@Override
	protected String getSummaryId() {
		return getString(R.string.weekly_cur_summary);
	}

	@Override
	protected String getSummaryHttpKey() {
		return "week_summary";
	}
	
	@Override
	protected String getNextPlanId() {
		return getString(R.string.weekly_next_plan);
	}

	@Override
	protected String getNextPlanHttpKey() {
		return "next_content";
	}
	
	@Override
	protected void setUpDetailAdapter(ReportData data) {
		super.setUpDetailAdapter(data);
		// The next plan is filled only when the data is flagged as next-week data and the text is
		// non-empty. It overwrites any next plan already set, and then a dialog tells the user.
		if(data.is_next_data && TextUtils.isEmpty(data.next_plan) == false){
			setInfoItemLaunchInfoResult(getNextPlanId(), 
					new FindActivity.FindResult(data.next_plan, data.next_plan));
			showYesNoDialog(R.string.ok, 0, R.string.weekly_dialog_has_next_plan, null);
		}
	}

	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View viewClick) {
		super.onInfoItemClicked(item, viewClick);
		
		if(item.getId().equals(getString(R.string.daily_date))){
			WeekDialogProxy dialogProxy = new WeekDialogProxy(this, this, mTodayDate);
			// Weeks after the current fixed system time cannot be picked.
			dialogProxy.setMaxDate(XApplication.getFixSystemTime());
			dialogProxy.show();
		}
	}

	@Override
	public void DateSet(DatePicker view, int year, int week, int startdayOfYear,
			int enddayOfYear) {
		
		// Only the year and week number are used; the day-of-year bounds are ignored.
		mTodayDate = WorkReportUtils.getWeekTimeMillis(year,week);
		
		pushDataEvent();
		updateDate();
		
		onAfterCheckInfoItemEmpty();
	}

	protected void updateDate() {
		InfoItemAdapter.updateInfoItem(mSectionAdapter,
				R.string.daily_date, WorkReportUtils.getWeekTimeFormat(mTodayDate));
	}
	
	@Override
	protected HashMap<String, String> buildDataValues() {
		HashMap<String, String> hashMap = super.buildDataValues();
		hashMap.put("date",WorkReportUtils.getYearsWeekTime(mTodayDate));
		// The selected week is sent as the date, and only_cur_plan is fixed at 0.
		hashMap.put("only_cur_plan","0");
		return hashMap;
	}

	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String,String> mapValues = super.buildHttpValuesByFillProvider();
		if(mDetail != null){
			mapValues.put("id",mDetail.getId());
		}
		mapValues.put("week", WorkReportUtils.getYearsWeekTime(mTodayDate));
		// next_week comes from the week after mTodayDate, so it stays one week ahead of week.
		mapValues.put("next_week", WorkReportUtils.getYearsWeekTime(WUtils.getTimeNextWeek(mTodayDate)));
		return mapValues;
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> values = super.buildOfflineHttpValues();
		// Offline saves also keep the current plan text.
		values.put("week_plan", mCurPlanAdapter.getText());
		return values;
	}
	
	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_WeeklyAdd, R.string.toast_add_success,buildHttpValuesByFillProvider());
	}
	
	@Override
	protected void pushModifyEvent() {
		// This differs from add only in its toast. An edit is told apart by the id that
		// buildHttpValuesByFillProvider adds when mDetail is set.
		pushEventSuccessFinish(WQEventCode.HTTP_WeeklyAdd, R.string.toast_modify_success,buildHttpValuesByFillProvider());
	}

	@Override
	protected void onHandleXHttpException(Event event,
			XHttpException httpException) {
		// Add errors with an empty message show no dialog at all. Other event codes go to the base
		// handler.
		if(event.getEventCode() == WQEventCode.HTTP_WeeklyAdd){
			if(TextUtils.isEmpty(httpException.getMessage()) == false){
				showYesNoDialog(getString(R.string.ok), null, httpException.getMessage(), 0,  null, null);
			}
		}else{
			super.onHandleXHttpException(event, httpException);
		}
	}
}
