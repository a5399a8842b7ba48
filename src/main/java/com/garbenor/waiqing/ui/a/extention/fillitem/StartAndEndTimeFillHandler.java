/*
 * Lets a form collect a start and an end time and keeps each picker inside the range the other
 * choice allows. addFillItems builds one row per bound, each with its own
 * RangeChooseTimeInfoItemLaunchProvider. onHandleFindResult stores each choice in seconds.
 * onInterceptLaunchInfoItem sets a provider's min and max in milliseconds just before it opens.
 * showTimePicker and onTimeChanged also limit hours and minutes when both times fall on the same
 * day. findResultToHttpValue writes start_time, end_time and hours into the request values.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePickerDialog;

public class StartAndEndTimeFillHandler extends ActivityPlugin<FillActivity> 
			implements FillActivity.LaunchInfoItemIntercepter,FillActivity.SetFindResultHandler,FillActivity.FillFindResultToHttpValueProvider{
	/**
	 * Chosen start and end in seconds, parsed from the find result id; 0 means nothing chosen yet,
	 * and the range checks below then apply no bound from the other side.
	 */
	private long mStartTime;
	private long mEndTime;
	/**
	 * Must be set before addFillItems, because that is where the providers' format is picked; it
	 * also decides whether end_time is pushed to the last second of its day.
	 */
	private boolean mHasTime;
	/**
	 * Scratch calendar, created on the first time change and shared by both providers' listeners.
	 */
	private Calendar mCalendarTemp;
	/**
	 * Picker currently being limited; while it is null, onTimeChanged does nothing.
	 */
	private TimePicker mTimePicker;
	
	/**
	 * Outer bounds in milliseconds, handed straight to the providers; the chained setters may run
	 * before or after addFillItems, since these are only read when a picker is launched.
	 */
	private long mMinTime;
	private long mMaxTime;
	
	public StartAndEndTimeFillHandler setMinTime(long min){
		mMinTime = min;
		return this;
	}
	
	public StartAndEndTimeFillHandler setMaxTime(long max){
		mMaxTime = max;
		return this;
	}
	
	private RangeChooseTimeInfoItemLaunchProvider mStartTimeLaunchProvider;
	private RangeChooseTimeInfoItemLaunchProvider mEndTimeLaunchProvider;
	
	public StartAndEndTimeFillHandler setHasTime(boolean has){
		mHasTime = has;
		return this;
	}
	
	/**
	 * Builds the start and end rows, each with its own provider and this handler as HTTP value
	 * provider and id plugin; onHandleFindResult tells the rows apart by comparing the id with the
	 * start label's string.
	 */
	public void addFillItems(FillActivity a,InfoItemAdapter adapter){
		if (mHasTime){
			mStartTimeLaunchProvider =
					new RangeChooseTimeInfoItemLaunchProvider(DateFormatUtils.getYMdHm(),mHasTime);
			mEndTimeLaunchProvider =
					new RangeChooseTimeInfoItemLaunchProvider(DateFormatUtils.getYMdHm(),mHasTime);
		}else{
			mStartTimeLaunchProvider =
					new RangeChooseTimeInfoItemLaunchProvider(DateFormatUtils.getYMd(),mHasTime);
			mEndTimeLaunchProvider =
					new RangeChooseTimeInfoItemLaunchProvider(DateFormatUtils.getYMd(),mHasTime);
		}
		new FillActivity.FillItemBuilder(R.string.ask_leave_start_time)
			.launchProvider(mStartTimeLaunchProvider)
			.httpProvider(this)
			.isSubmitInfoDialogItems(true)
			.idPlugin(this)
			.build(adapter, a);
		new FillActivity.FillItemBuilder(R.string.ask_leave_end_time)
			.launchProvider(mEndTimeLaunchProvider)
			.httpProvider(this)
			.isSubmitInfoDialogItems(true)
			.idPlugin(this)
			.build(adapter, a);
	}
	
	@Override
	public void findResultToHttpValue(String id, FindActivity.FindResult findResult,
			HashMap<String, String> values) {
		// In date-only mode the end is extended to its day's last second, so a one-day range
		// covers the whole day; hours is computed from the unextended values.
		values.put("start_time", String.valueOf(mStartTime));
		if (mHasTime){
			values.put("end_time",  String.valueOf(mEndTime));
		}else{
			values.put("end_time",  String.valueOf(WUtils.getDayLastSecond(mEndTime * 1000)));
		}
		
		values.put("hours", ""+WUtils.getDisHours(mStartTime,  mEndTime));
	}
	
	@Override
	public void onHandleFindResult(String id, FindActivity.FindResult findResult) {
		// Any id other than the start label is taken as the end time.
		if (WUtils.getString(R.string.ask_leave_start_time).equals(id)){
			mStartTime = SystemUtils.safeParseLong(findResult.getId());
		}else{
			mEndTime = SystemUtils.safeParseLong(findResult.getId());
		}
	}
	
	@Override
	public void onInterceptLaunchInfoItem(InfoItemAdapter.InfoItem item,
			FillActivity.InfoItemLaunchProvider launchProvider) {
		
		// times are stored in seconds, the launch providers take milliseconds
		if (item.equalTextId(R.string.ask_leave_start_time)){
			long subTime = mEndTime;
			if (subTime > 0){
				// If the end is less than an hour after mMinTime, the cap becomes the end plus one
				// hour; e.g. mMinTime 10:00 and end 10:30 give a max of 11:30, otherwise the max
				// is the end itself.
				if (subTime * 1000 - mMinTime < 3600000L){
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(subTime * 1000);
					calendar.add(Calendar.HOUR_OF_DAY, 1);
					mStartTimeLaunchProvider.setMaxTime(calendar.getTimeInMillis());
					mStartTimeLaunchProvider.setMinTime(mMinTime);
				}else{
					mStartTimeLaunchProvider.setMaxTime(subTime * 1000);
					mStartTimeLaunchProvider.setMinTime(mMinTime);
				}
			}else{
				// No end chosen yet, so the configured bounds apply.
				mStartTimeLaunchProvider.setMaxTime(mMaxTime);
				mStartTimeLaunchProvider.setMinTime(mMinTime);
			}
		}else if (item.equalTextId(R.string.ask_leave_end_time)){
			long subtime = mStartTime;
			
			// End picker: the upper bound is the last second of mMaxTime's day, converted back to
			// milliseconds; the lower bound is the chosen start, or mMinTime if none is chosen.
			mEndTimeLaunchProvider.setMaxTime(WUtils.getDayLastSecond(mMaxTime) * 1000);
			mEndTimeLaunchProvider.setMinTime(subtime > 0 ? subtime * 1000 : mMinTime);
		}
	}
	
	
	
	/**
	 * Each provider compares itself with the two fields to learn which bound applies, and listens
	 * to its own picker so the minute limits follow the hour.
	 */
	private class RangeChooseTimeInfoItemLaunchProvider 
						extends ChooseTimeInfoItemLaunchProvider implements TimePicker.OnTimeChangedListener{

		public RangeChooseTimeInfoItemLaunchProvider(SimpleDateFormat simpleDateFormat, boolean hasTime) {
			super(simpleDateFormat, hasTime);
		}
		
		@Override
		public TimePicker showTimePicker(FillActivity a, Calendar calendar,
				long time, TimePickerDialog.OnTimeSetListener onTimeSetListener) {
			final TimePicker tp;
			if (this == mStartTimeLaunchProvider){
				// Cleared first so that a picker from an earlier launch is not adjusted when this
				// launch sets no limit.
				mTimePicker = null;
				Calendar calendarTime = Calendar.getInstance();
				calendarTime.setTimeInMillis(mStartTime * 1000);
				// Hour of the previously stored start, read before super shows the picker.
				int hour = calendarTime.get(Calendar.HOUR_OF_DAY);
				tp = super.showTimePicker(a, calendar, time, onTimeSetListener);
				long subTime = mEndTime;
				// Only when the chosen day is the end's day: the max hour becomes the end hour,
				// and if the stored start hour is at or past it, minutes are capped too; e.g. end
				// 14:30 and start 14:10 give max hour 14 and max minute 30.
				if (subTime != 0
						&& DateUtils.isDateDayEqual(calendar.getTimeInMillis(), subTime * 1000)){
					calendarTime.setTimeInMillis(subTime * 1000);
					int maxHour = calendarTime.get(Calendar.HOUR_OF_DAY);
					tp.setMaxHour(maxHour);
					if (hour >= maxHour){
						tp.setMaxMinute(calendarTime.get(Calendar.MINUTE));
					}
					mTimePicker = tp;
					mTimePicker.setOnTimeChangedListener(this);
				}
			}else{
				Calendar calendarTime = Calendar.getInstance();
				calendarTime.setTimeInMillis(mEndTime * 1000);
				mTimePicker = null;
				int hour = calendarTime.get(Calendar.HOUR_OF_DAY);
				tp = super.showTimePicker(a, calendar, time, onTimeSetListener);
				long subTime = mStartTime;
				// Mirror case for the end picker: on the start's day, the start's hour becomes the
				// minimum, and the start's minute too when the stored end hour is not after it.
				if (subTime != 0
						&& DateUtils.isDateDayEqual(subTime * 1000,calendar.getTimeInMillis())){
					calendarTime.setTimeInMillis(subTime * 1000);
					int minHour = calendarTime.get(Calendar.HOUR_OF_DAY);
					tp.setMinHour(minHour);
					if (hour <= minHour){
						tp.setMinMinute(calendarTime.get(Calendar.MINUTE));
					}
					mTimePicker = tp;
					mTimePicker.setOnTimeChangedListener(this);
				}
			}
			return tp;
		}
		

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// Re-applies the minute limit whenever the hour moves: at the bound's hour it uses the
			// bound's minute, otherwise the full 0 to 59 range.
			if (mTimePicker != null){
				if (mCalendarTemp == null){
					mCalendarTemp = Calendar.getInstance();
				}
				if (this == mStartTimeLaunchProvider){
					mCalendarTemp.setTimeInMillis(mEndTime * 1000);
					if (hourOfDay == mCalendarTemp.get(Calendar.HOUR_OF_DAY)){
						mTimePicker.setMaxMinute(mCalendarTemp.get(Calendar.MINUTE));
					}else{
						mTimePicker.setMaxMinute(59);
					}
				}else{
					mCalendarTemp.setTimeInMillis(mStartTime * 1000);
					if (hourOfDay == mCalendarTemp.get(Calendar.HOUR_OF_DAY)){
						mTimePicker.setMinMinute(mCalendarTemp.get(Calendar.MINUTE));
					}else{
						mTimePicker.setMinMinute(0);
					}
				}
			}
		}
		
	}
}
