/*
 * A home tab listing store inspections for a picked day, using a year-month-day date bar. The
 * title reads "today" plus the inspection label for the current day; for other days it shows the
 * month/day instead. The right-hand title view starts hidden and is shown only when authorisation
 * succeeds with view type 2.
 */
package com.garbenor.waiqing.ui.store;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import com.garbenor.waiqing.activity.ChooseTimePerspectiveTabActivity;
import com.garbenor.waiqing.utils.ChooseYMDDateBar;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

/**
 * 首页下点店
 *
 */
public class StoreTabActivity extends ChooseTimePerspectiveTabActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = new StringBuilder(getString(R.string.today)).append(getString(R.string.xundian)).toString();
		mTextViewTitle.setText(title);
		
		mViewTitleRight.setVisibility(View.GONE);
	}
	
	@Override
	protected ChooseYMDateBar onCreateChooseDateBar() {
		return new ChooseYMDDateBar();
	}
	
	@Override
	public void onDateChanged(long time) {
		// DateUtils.isToday takes milliseconds; the formatter below takes seconds, hence the
		// division by 1000.
		if(DateUtils.isToday(time)){
			String title = new StringBuilder(getString(R.string.today)).append(getString(R.string.xundian)).toString();
			mTextViewTitle.setText(title);
		}else{
			mTextViewTitle.setText(
				new StringBuilder(DateFormatUtils.format(time/1000, DateFormatUtils.getMd()))
					.append(getString(R.string.xundian)).toString());
		}
		// The title is set before the base class handles the new date.
		super.onDateChanged(time);
	}
	
	@Override
	protected void onGetAuthSuccess(int view_type) {
		super.onGetAuthSuccess(view_type);
		if(view_type == 2){
			mViewTitleRight.setVisibility(View.VISIBLE);
		}
	}
}
