/*
 * Hosts three check-in record pages as tabs in a view pager: today's abnormal summary, today's
 * detail, and the month summary.
 */
package com.garbenor.waiqing.ui.daka;

import android.os.Bundle;

import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing_dichan.R;

public class CheckInRecordTabActivity extends TitleTabViewPagerActivityGroup{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The "id" extra is put on the intent before super.onCreate runs.
		getIntent().putExtra("id", "1");
		super.onCreate(savedInstanceState);
		mDirectLoad = false;
		addTab(R.string.daka_today_summary,CheckInRecordTodayAbnormalSummaryActivity.class);
		addTab(R.string.daka_today_detail,CheckInRecordTodayDetailActivity.class);
		addTab(R.string.daka_month_summary, CheckInRecordMonthSummaryActivity.class);
		initViewPager();
	}
}
