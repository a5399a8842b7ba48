/*
 * Day version of the date bar: it swaps the month buttons for a choose-time button plus
 * previous-day and next-day buttons, and moves the shared chosen time one day at a time. It keeps
 * the parent's listener notification and onDateSet, which calls the onUpdateTabAdapter override
 * here, so a date picked in the full-date dialog also refreshes the next-day button.
 */
package com.garbenor.waiqing.utils;

import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter.TabButtonInfo;
import com.garbenor.waiqing_dichan.R;

import java.util.Calendar;

import net.simonvt.datepicker.DatePickerDialog;

public class ChooseYMDDateBar extends ChooseYMDateBar{
	
	@Override
	protected void onAddTabItem(TabButtonAdapter adapter) {
		adapter.addChooseTimeItem();
		adapter.addItem(R.string.prev_day, R.drawable.tab_btn_before);
		adapter.addItem(R.string.next_day, R.drawable.tab_btn_after);
		// With the limit on, next-day starts disabled to match the default chosen time from init,
		// which is the current fixed system time.
		if(mIsLimit){
			adapter.setEnableItem(R.string.next_day, false);
		}
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonInfo bi) {
		if(bi.getId().equals(mActivity.getString(R.string.choose_time))){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mChooseTime);
			DatePickerDialog dialog = new DatePickerDialog(mActivity, R.style.DatePickerDialog, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			if(mIsLimit){
				dialog.getDatePicker().setMaxDate(XApplication.getFixSystemTime());
			}
			dialog.show();
		}else if(bi.getId().equals(mActivity.getString(R.string.prev_day))){
			mChooseTime = DateUtils.getTimePrevDay(mChooseTime);
			updateChooseTime();
			// Stepping back always leaves a later day to return to, so next-day is re-enabled.
			mTabAdapter.setEnableItem(R.string.next_day, true);
		}else if(bi.getId().equals(mActivity.getString(R.string.next_day))){
			// The enabled state is checked here as well, so a click on a disabled next-day button
			// leaves the time unchanged.
			if(mTabAdapter.isItemEnable(R.string.next_day)){
				mChooseTime = DateUtils.getTimeNextDay(mChooseTime);
				updateChooseTime();
				if(mIsLimit){
					// Example: with the limit on and yesterday chosen, one step forward lands on
					// today, so next-day is turned off.
					if(DateUtils.isDateDayEqual(mChooseTime, XApplication.getFixSystemTime())){
						mTabAdapter.setEnableItem(R.string.next_day, false);
					}
				}
			}
		}
	}
	
	@Override
	protected void onUpdateTabAdapter() {
		if(mIsLimit){
			if(DateUtils.isDateDayEqual(mChooseTime, XApplication.getFixSystemTime())){
				mTabAdapter.setEnableItem(R.string.next_day, false);
			}else{
				mTabAdapter.setEnableItem(R.string.next_day, true);
			}
		}else{
			mTabAdapter.setEnableItem(R.string.next_day, true);
		}
	}
	
}
