/*
 * Week version of the date bar: it replaces the month buttons with choose-week, previous-week and
 * next-week buttons and keeps the chosen week as a millisecond time. Picking goes through a
 * WeekDialogProxy instead of the month picker, and its DateSet callback turns a year and week
 * number into a time, notifies the listener and then recomputes the next-week button.
 */
package com.garbenor.waiqing.utils;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter.TabButtonInfo;
import com.garbenor.waiqing.ui.workreport.WorkReportUtils;
import com.garbenor.waiqing_dichan.R;

import net.simonvt.datepicker.DatePicker;

public class ChooseYWDateBar extends ChooseYMDateBar implements WeekDialogProxy.OnDateSetListener{

	@Override
	protected void onAddTabItem(TabButtonAdapter adapter) {
		adapter.addItem(R.string.choose_week, R.drawable.tab_btn_history);
		adapter.addItem(R.string.prev_week, R.drawable.tab_btn_before);
		adapter.addItem(R.string.next_week, R.drawable.tab_btn_after);
		if(mIsLimit){
			adapter.setEnableItem(R.string.next_week, false);
		}
	}

	@Override
	protected void onTabButtonClicked(TabButtonInfo bi) {
		
		if(bi.getId().equals(mActivity.getString(R.string.choose_week))){
			WeekDialogProxy dialogProxy = new WeekDialogProxy(mActivity, this, mChooseTime);
			// With the limit on, the dialog can't go past the current fixed system time.
			if (mIsLimit) {
				dialogProxy.setMaxDate(XApplication.getFixSystemTime());
			}
			dialogProxy.show();
			
		}else if(bi.getId().equals(mActivity.getString(R.string.prev_week))){
			mChooseTime = WUtils.getTimePrevWeek(mChooseTime);
			updateChooseTime();
			// Going back a week always leaves a later week, so next-week is re-enabled.
			mTabAdapter.setEnableItem(R.string.next_week, true);
		}else if(bi.getId().equals(mActivity.getString(R.string.next_week))){
			
			mChooseTime = WUtils.getTimeNextWeek(mChooseTime);
			updateChooseTime();
			if(mIsLimit){
				// Example: with the limit on and last week chosen, one step forward lands in the
				// current week, so next-week is turned off.
				if(WorkReportUtils.isInSameWeek(mChooseTime, XApplication.getFixSystemTime())){
					mTabAdapter.setEnableItem(R.string.next_week, false);
				}
			}
		}
		
	}
	
	@Override
	protected void onUpdateTabAdapter() {
		if(mIsLimit){
			if(WorkReportUtils.isInSameWeek(mChooseTime, XApplication.getFixSystemTime())){
				mTabAdapter.setEnableItem(R.string.next_week, false);
			}else{
				mTabAdapter.setEnableItem(R.string.next_week, true);
			}
		}else{
			mTabAdapter.setEnableItem(R.string.next_week, true);
		}
	}

	@Override
	public void DateSet(DatePicker view, int year, int week,int startdayOfYear,int enddayOfYear) {
		// The chosen time becomes whatever millisecond time WorkReportUtils yields for this year
		// and week number.
		mChooseTime = WorkReportUtils.getWeekTimeMillis(year, week);
		updateChooseTime();
		onUpdateTabAdapter();
	}
	
	
}
