package com.garbenor.waiqing.ui;

import android.app.DatePickerDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;

import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePickerDialog;

/**
 * Fill item value picked with a date dialog, followed by a time dialog when hasTime is set. The
 * result's id is the time in seconds (0 = none chosen) and its showString the time formatted with
 * the given format. Bounds (setMinTime/setMaxTime, getMinTime) are in milliseconds, 0 = none.
 */
public class ChooseTimeInfoItemLaunchProvider implements FillActivity.InfoItemLaunchProvider{
	
	protected SimpleDateFormat	mDateFormat;
	protected boolean			mHasTime;
	
	protected long				mMinTime;
	protected long				mMaxTime;
	
	/**
	 * Bounds up to here count as none: callers hand in the day end of an unset (0) time, e.g.
	 * WUtils.getDayLastSecond(0) * 1000, which lies within the first day of 1970 in any zone.
	 */
	private static final long	NO_BOUND_LIMIT = 2L * 24 * 3600 * 1000;
	
	// bounds of the launch in progress, in milliseconds (0 = none)
	private long				mLaunchMinTime;
	private long				mLaunchMaxTime;
	
	public ChooseTimeInfoItemLaunchProvider(SimpleDateFormat df, boolean hasTime){
		mDateFormat = df;
		mHasTime = hasTime;
	}
	
	public void setMinTime(long min){
		mMinTime = min;
	}
	
	public void setMaxTime(long max){
		mMaxTime = max;
	}
	
	/**
	 * The earliest time that can be picked for the item holding result (ms, 0 = none).
	 */
	public long getMinTime(FindActivity.FindResult result){
		return mMinTime;
	}
	
	/**
	 * @param time seconds
	 */
	public String getTimeShow(long time){
		return DateFormatUtils.format(time, mDateFormat);
	}
	
	/**
	 * @param time seconds; 0 or less gives a result with an empty showString (nothing chosen)
	 */
	public FindActivity.FindResult buildFindResult(long time){
		return new FindActivity.FindResult(String.valueOf(time), time > 0 ? getTimeShow(time) : "");
	}
	
	/**
	 * The time in seconds held by a result of this provider, 0 when there is none.
	 */
	public static long getTimeByFindResult(FindActivity.FindResult fr){
		return fr == null ? 0 : SystemUtils.safeParseLong(fr.getId());
	}
	
	/**
	 * value is a time in seconds, or a text in this provider's date format.
	 */
	@Override
	public FindActivity.FindResult onBuildFindResult(String value) {
		long time = 0;
		if(!TextUtils.isEmpty(value)){
			time = SystemUtils.safeParseLong(value);
			if(time == 0 && mDateFormat != null){
				time = DateFormatUtils.parseTime(value.trim(), mDateFormat) / 1000;
			}
		}
		return buildFindResult(time);
	}

	@Override
	public void onLaunch(final FillActivity.InfoItemLaunchInfo launchInfo, InfoItemAdapter.InfoItem ii, 
			View v, final FillActivity activity) {
		if(!ii.canClick()){
			return;
		}
		final long time = getTimeByFindResult(launchInfo.mFindResult);
		mLaunchMinTime = getMinTime(launchInfo.mFindResult);
		mLaunchMaxTime = mMaxTime;
		if(mLaunchMinTime <= NO_BOUND_LIMIT){
			mLaunchMinTime = 0;
		}
		if(mLaunchMaxTime <= NO_BOUND_LIMIT){
			mLaunchMaxTime = 0;
		}
		// A minimum past the maximum leaves only the minimum.
		if(mLaunchMinTime > 0 && mLaunchMaxTime > 0 && mLaunchMinTime > mLaunchMaxTime){
			mLaunchMaxTime = 0;
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time > 0 ? time * 1000 : XApplication.getFixSystemTime());
		
		DatePickerDialog dialog = new DatePickerDialog(activity.getDialogContext(), 
				new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(year, monthOfYear, dayOfMonth);
				if(mHasTime){
					showTimePicker(activity, calendar, time, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);
							long ms = calendar.getTimeInMillis();
							// minutes are not limited by the picker, so the bounds are applied here
							if(mLaunchMinTime > 0 && ms < mLaunchMinTime){
								ms = mLaunchMinTime;
							}
							if(mLaunchMaxTime > 0 && ms > mLaunchMaxTime){
								ms = mLaunchMaxTime;
							}
							activity.handleInfoItemLaunchResult(launchInfo.mId, buildFindResult(ms / 1000));
						}
					});
				}else{
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					activity.handleInfoItemLaunchResult(launchInfo.mId, 
							buildFindResult(calendar.getTimeInMillis() / 1000));
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		if(mLaunchMinTime > 0){
			// the picker takes the day only: a minimum later in the day than the shown date's own
			// time makes the calendar view throw; the time is bounded by the time picker
			final Calendar minDay = Calendar.getInstance();
			minDay.setTimeInMillis(mLaunchMinTime);
			minDay.set(Calendar.HOUR_OF_DAY, 0);
			minDay.set(Calendar.MINUTE, 0);
			minDay.set(Calendar.SECOND, 0);
			minDay.set(Calendar.MILLISECOND, 0);
			dialog.getDatePicker().setMinDate(minDay.getTimeInMillis());
		}
		if(mLaunchMaxTime > 0){
			dialog.getDatePicker().setMaxDate(mLaunchMaxTime);
		}
		dialog.show();
	}
	
	/**
	 * Shows the time dialog for the day in calendar, starting at the hour and minute of time
	 * (seconds; 0 = those of calendar). On the day of a bound the hours beyond it are left out.
	 * Returns the dialog's picker so subclasses can narrow it further.
	 */
	public TimePicker showTimePicker(FillActivity a, Calendar calendar, long time, 
			TimePickerDialog.OnTimeSetListener onTimeSetListener){
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(time > 0 ? time * 1000 : calendar.getTimeInMillis());
		TimePickerDialog dialog = new TimePickerDialog(a.getDialogContext(), R.style.DatePickerDialog, 
				onTimeSetListener, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), true);
		TimePicker tp = dialog.getTimePicker();
		Calendar bound = Calendar.getInstance();
		if(mLaunchMinTime > 0 && DateUtils.isDateDayEqual(mLaunchMinTime, calendar.getTimeInMillis())){
			bound.setTimeInMillis(mLaunchMinTime);
			tp.setMinHour(bound.get(Calendar.HOUR_OF_DAY));
		}
		if(mLaunchMaxTime > 0 && DateUtils.isDateDayEqual(mLaunchMaxTime, calendar.getTimeInMillis())){
			bound.setTimeInMillis(mLaunchMaxTime);
			tp.setMaxHour(bound.get(Calendar.HOUR_OF_DAY));
		}
		dialog.show();
		return tp;
	}
}
