/*
 * Form for writing or editing a monthly work report, built on the shared work-report fill screen.
 * onCreate registers the submit request and fills the form from an item passed as "data" or,
 * failing that, from a photo draft. With neither, it keeps a date that was passed in; otherwise it
 * starts on the current month, or on the previous month before the tenth day. The chosen month
 * lives in mTodayDate: picking a date resets it, fetches that month's data and redraws the date
 * row, and the request builders format it as year-month values.
 */
package com.garbenor.waiqing.ui.workreport.monthly;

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
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Calendar;
import java.util.HashMap;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;

public class MonthlyFillActivity extends WorkReportFillActivity implements DatePickerDialog.OnDateSetListener{

	private MonthlyItem		mDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mDetail is non-null only when an existing report is edited, and in that case
		// buildHttpValuesByFillProvider sends its id.
		mDetail = (MonthlyItem)getIntent().getSerializableExtra("data");
		
		// Add and modify both go through this runner, because pushAddEvent and pushModifyEvent
		// push the same code.
		mEventManager.registerEventRunner(WQEventCode.HTTP_MonthlyAdd, 
				new SimpleAddRunner("/workreport/addmonthly", MonthlyItem.class));
		
		// A passed item wins over a draft, and the draft is used only when no item came in.
		MonthlyItem d = mDetail;
		if(d == null && mPhotoDraft != null){
			d = (MonthlyItem) mPhotoDraft;
		}
		if(d != null){
			// The form's month comes from the item's month string instead of today.
			mTodayDate = WorkReportUtils.getMonthTimeMillis(d.month);
			mCurPlanAdapter.setText(d.month_plan);
			setInfoItemLaunchInfoResult(getSummaryId(),
					new FindActivity.FindResult(d.month_summary, d.month_summary));
			setInfoItemLaunchInfoResult(getNextPlanId(),
					new FindActivity.FindResult(d.next_content, d.next_content));
			replacePhotos(d.pics);
		}else{
			if(!hasInputDate()){
				// The per-thread calendar is set from mTodayDate before the day is read.
				Calendar cal = com.garbenor.utils.DateUtils.ThreadLocalCalendar.get();
				cal.setTimeInMillis(mTodayDate);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				// early in the month the report is still for the previous month
				if(day < 10){
					mTodayDate = com.garbenor.utils.DateUtils.getTimePrevMonth(mTodayDate);
				}
			}
		}
		
		requestLocateIfNeeded();
		
		initTabButton(true,mPhotoDraft != null);
		// pushDataEvent reads mTodayDate, so it runs only after the month is settled above.
		pushDataEvent();
		updateDate();
	}
	
	@Override
	protected void initData() {
		mDataCode = WQEventCode.HTTP_MonthlyData;
		mDataUrl = "/workreport/monthlydata";
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The base call is made for its side effects and its result is dropped; mSectionAdapter is
		// returned after the current-plan section is retitled.
		super.onCreateAdapter();
		mCurPlanAdapter.setTitle(R.string.monthly_cur_plan);
		return mSectionAdapter;
	}
	
	@Override
	protected String getSummaryId() {
		return getString(R.string.monthly_cur_summary);
	}
	
	/**
	 * Same names as MonthlyItem's month_summary and next_content fields.
	 */
	@Override
	protected String getSummaryHttpKey() {
		return "month_summary";
	}
	
	@Override
	protected String getNextPlanId() {
		return getString(R.string.monthly_next_plan);
	}
	
	@Override
	protected String getNextPlanHttpKey() {
		return "next_content";
	}
	
	@Override
	protected void setUpDetailAdapter(ReportData data) {
		super.setUpDetailAdapter(data);
		// The next-plan item is prefilled and a dialog shown only when is_next_data is set and
		// next_plan is non-empty; otherwise the field is left as it is.
		if(data.is_next_data && !TextUtils.isEmpty(data.next_plan)){
			setInfoItemLaunchInfoResult(getNextPlanId(), new FindActivity.FindResult(data.next_plan, data.next_plan));
			
			showYesNoDialog(R.string.ok, 0, R.string.monthly_dialog_has_next_plan, null);
		}
	}
	
	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem infoItem, View view) {
		super.onInfoItemClicked(infoItem, view);
		if(infoItem.getId().equals(getString(R.string.daily_date))  ){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mTodayDate);
			DatePickerDialog dp = new DatePickerDialog(this, R.style.DatePickerDialog, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			// The maximum is the app's corrected system time, so future months cannot be picked,
			// and the hidden day column leaves only year and month to choose.
			dp.getDatePicker().setMaxDate(XApplication.getFixSystemTime());
			dp.getDatePicker().hideDayView();
			dp.show();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// getInstance starts at the current time, so the time of day is kept and only year, month
		// and day are replaced.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DATE, dayOfMonth);
		mTodayDate = cal.getTimeInMillis();
		
		pushDataEvent();
		updateDate();
		
		onAfterCheckInfoItemEmpty();
	}
	
	protected void updateDate() {
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.daily_date,
				DateFormatUtils.format(mTodayDate/1000, DateFormatUtils.dfBarsYM));
	}

	@Override
	protected HashMap<String, String> buildDataValues() {
		HashMap<String, String> hashMap = super.buildDataValues();
		hashMap.put("date", DateFormatUtils.format(mTodayDate/1000,
				DateFormatUtils.getDirectYM()));
		hashMap.put("only_cur_plan", 0+"");
		return hashMap;
	}

	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> mapValues = super.buildHttpValuesByFillProvider();
		// Only edits carry an id, so a new report or a draft sends none.
		if(mDetail != null){
			mapValues.put("id", mDetail.getId());
		}
		mapValues.put("month", DateFormatUtils.format(mTodayDate/1000,
				DateFormatUtils.getDirectYM()));
		// next_month is the month after mTodayDate; for example, a March 2024 date gives April
		// 2024 in the getDirectYM form.
		mapValues.put("next_month", DateFormatUtils
				.format(DateUtils.getTimeNextMonth(mTodayDate) / 1000,
						DateFormatUtils.getDirectYM()));
		return mapValues;
	}

	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> map = super.buildOfflineHttpValues();
		// Values saved offline keep the current plan text under month_plan, the same name as
		// MonthlyItem's field.
		map.put("month_plan", mCurPlanAdapter.getText());
		return map;
	}

	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_MonthlyAdd,
				R.string.toast_add_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_MonthlyAdd,
				R.string.toast_modify_success,
				buildHttpValuesByFillProvider());
	}

	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		// A submit failure shows the server's message in a dialog and shows nothing if the message
		// is empty; every other event goes to the base handler.
		if(event.getEventCode() == WQEventCode.HTTP_MonthlyAdd){
			if(!TextUtils.isEmpty(e.getMessage())){
				showYesNoDialog(getString(R.string.ok), 
						null, e.getMessage(), 0, null, null);
			}
		}else{
			super.onHandleXHttpException(event, e);
		}
	}
}
