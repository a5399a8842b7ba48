/*
 * Tab screen titled with the arrival report string, whose title right button opens a search using
 * ReportFindActivity.
 */
package com.garbenor.waiqing.ui.report.arrival;

import android.os.Bundle;
import android.view.View;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.ui.report.ReportFindActivity;
import com.garbenor.waiqing_dichan.R;

public class ArrivalTabActivity extends PerspectiveTab2Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextViewTitle.setText(R.string.report_arrival);
	};
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		// Set before calling super so the base click handler sees the find class.
		mFindClass = ReportFindActivity.class;
		super.onTitleRightButtonClicked(v);
	}
}
