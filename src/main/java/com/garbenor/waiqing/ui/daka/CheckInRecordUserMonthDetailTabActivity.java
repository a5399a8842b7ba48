/*
 * Pages through users' month detail views, each page being a CheckInRecordUserMonthDetailActivity.
 * The title is reset with the selected page's user name and the month from the shared time extra.
 */
package com.garbenor.waiqing.ui.daka;

import android.os.Bundle;

import com.garbenor.waiqing.ui.BaseUserSwitchViewPagerActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class CheckInRecordUserMonthDetailTabActivity extends BaseUserSwitchViewPagerActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Class<?> getSubActivityClass(String funId) {
		// Every tab uses the same activity, whatever funId is.
		return CheckInRecordUserMonthDetailActivity.class;
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		mTextViewTitle.setText(getString(R.string.daka_user_month_detail_title,
				getIntent(position).getStringExtra("name"),
				DateFormatUtils.format(getIntent().getLongExtra("time", 0), DateFormatUtils.getYM())));
	}
}
