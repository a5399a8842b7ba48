/*
 * Hosts one tab under a year-month-day picker that is not range-limited. The tab shows
 * StorePlanStaffActivity unless mTabClass was already set. The title reads "today" plus the
 * store-plan text, or the chosen month-day, and no authorization is requested.
 */
package com.garbenor.waiqing.ui.storeplan.staff;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import com.garbenor.waiqing.activity.ChooseTimePerspectiveTabActivity;
import com.garbenor.waiqing.utils.ChooseYMDDateBar;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class StorePlanStaffTabActivity extends ChooseTimePerspectiveTabActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		String title = getString(R.string.today)+getString(R.string.store_plan);
		mTextViewTitle.setText(title);
		
		// The view type is fixed at 3 because requestGetAuth is empty and never obtains one.
		mViewType = 3;
		
		if(mTabClass == null){
			mTabClass = StorePlanStaffActivity.class;
		}
		
		Intent i = new Intent(this, mTabClass);
		addTab(getString(R.string.xiashude), i);
		
		mRefreshView.setVisibility(View.GONE);
		hideFailView();
		
		initUI();
	}
	
	@Override
	protected ChooseYMDateBar onCreateChooseDateBar() {
		ChooseYMDateBar bar = new ChooseYMDDateBar();
		bar.setIsLimit(false);
		return bar;
	}
	
	@Override
	protected void requestGetAuth() {
	}
	
	@Override
	public void onDateChanged(long time) {
		if(DateUtils.isToday(time)){
			String title = getString(R.string.today)+getString(R.string.store_plan);
			mTextViewTitle.setText(title);
		}else{
			// The time is divided by 1000 because the formatter is given seconds.
			mTextViewTitle.setText(DateFormatUtils.format(time / 1000, 
					DateFormatUtils.getMd())+getString(R.string.store_plan));
		}
		// The title is updated before the base class handles the new date.
		super.onDateChanged(time);
	}

}
