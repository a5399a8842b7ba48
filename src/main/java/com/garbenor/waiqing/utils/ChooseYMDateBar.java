/*
 * Drives a three-button tab bar for picking a month, stepping back a month or stepping forward a
 * month, keeping the chosen time in milliseconds and reporting each change to an
 * OnChooseDateListener. Callers chain init, then optionally setIsLimit and setChooseTime, then
 * create, which adds the buttons and registers this object for the adapter's clicks. Clicks are
 * routed by comparing the button id to localized strings, and dialog picks come back through
 * onDateSet. Subclasses override the button hooks to work by day or week.
 */
package com.garbenor.waiqing.utils;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;

import com.garbenor.core.XApplication;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter.TabButtonInfo;
import com.garbenor.waiqing_dichan.R;

import java.util.Calendar;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;
import net.simonvt.datepicker.DatePickerDialog.OnDateSetListener;

public class ChooseYMDateBar implements OnChildViewClickListener,OnDateSetListener{

	protected Activity mActivity;
	protected TabButtonAdapter mTabAdapter;
	protected long mChooseTime;
	/**
	 * True by default: forward steps and the picker stop at the fixed system time.
	 */
	protected boolean mIsLimit = true;
	protected OnChooseDateListener mListener;
	
	/**
	 * Must run before any click, since button ids are resolved through this activity; it also
	 * resets the chosen time to now.
	 */
	public ChooseYMDateBar init(Activity ba){
		mChooseTime = XApplication.getFixSystemTime();
		mActivity = ba;
		return this;
	}
	
	public ChooseYMDateBar setIsLimit(boolean bLimit){
		mIsLimit = bLimit;
		return this;
	}
	
	public ChooseYMDateBar setChooseTime(long time){
		mChooseTime = time;
		return this;
	}
	
	/**
	 * mIsLimit is read while the buttons are added, so setIsLimit has to be called before this.
	 */
	public ChooseYMDateBar create(TabButtonAdapter adapter,OnChooseDateListener listener){
		onAddTabItem(adapter);
		adapter.setOnChildViewClickListener(this);
		mTabAdapter = adapter;
		mListener = listener;
		return this;
	}
	
	protected void onAddTabItem(TabButtonAdapter adapter){
		adapter.addItem(R.string.choose_month, R.drawable.tab_btn_history);
		adapter.addItem(R.string.prev_month, R.drawable.tab_btn_before);
		adapter.addItem(R.string.next_month, R.drawable.tab_btn_after);
		if(mIsLimit){
			adapter.setEnableItem(R.string.next_month, false);
		}
	}
	
	public long getChooseTime(){
		return mChooseTime;
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object obj, int pos,
			View v) {
		// Only TabButtonInfo payloads are handled; any other clicked object is ignored.
		if(obj != null && obj instanceof TabButtonInfo){
			TabButtonInfo bi = (TabButtonInfo) obj;
			onTabButtonClicked(bi);
		}
	} 
	
	protected void onTabButtonClicked(TabButtonInfo bi){

		if(bi.getId().equals(mActivity.getString(R.string.choose_month))){

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mChooseTime);
			DatePickerDialog dialog = new DatePickerDialog(mActivity, R.style.DatePickerDialog, this, 
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			if(mIsLimit){
				// Keeps the picker from offering any date after now when the limit is on.
				dialog.getDatePicker().setMaxDate(XApplication.getFixSystemTime());
			}
			dialog.getDatePicker().hideDayView();
			dialog.show();
		
		}else if(bi.getId().equals(mActivity.getString(R.string.prev_month))){
			
			mChooseTime = DateUtils.getTimePrevMonth(mChooseTime);
			updateChooseTime();
			// Going back always leaves a later month to return to, so next-month is re-enabled.
			mTabAdapter.setEnableItem(R.string.next_month, true);
		}else if(bi.getId().equals(mActivity.getString(R.string.next_month))){
			if(mTabAdapter.isItemEnable(R.string.next_month)){
				mChooseTime = DateUtils.getTimeNextMonth(mChooseTime);
				updateChooseTime();
				if(mIsLimit){
					// Example: with the limit on and last month chosen, one step forward reaches
					// the current month, so next-month is turned off.
					if(DateUtils.isInCurrentMonth(mChooseTime)){
						mTabAdapter.setEnableItem(R.string.next_month, false);
					}
				}
			}
		}
	
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Calendar.getInstance starts at the current moment, so the hour, minute and second of now
		// are kept and only the date fields change; MONTH is zero-based, as the picker supplies
		// it.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		mChooseTime = cal.getTimeInMillis();
		updateChooseTime();
		// The picked date can be any month, so the next button's state is recomputed from scratch
		// rather than toggled.
		onUpdateTabAdapter();
	}
	
	protected void onUpdateTabAdapter(){
		if(mIsLimit){
			if(DateUtils.isInCurrentMonth(mChooseTime)){
				mTabAdapter.setEnableItem(R.string.next_month, false);
			}else{
				mTabAdapter.setEnableItem(R.string.next_month, true);
			}
		}else{
			mTabAdapter.setEnableItem(R.string.next_month, true);
		}
	}
	
	/**
	 * The listener is optional; with none set, changes are stored silently.
	 */
	protected void updateChooseTime(){
		if(mListener != null){
			mListener.onDateChanged(mChooseTime);
		}
	}
	
	public interface OnChooseDateListener{
		public void onDateChanged(long time);
	}
    
}
