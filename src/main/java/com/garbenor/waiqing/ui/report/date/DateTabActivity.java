/*
 * Tab container for date reports. It sets the title text after super.onCreate and points
 * mFindClass at ReportFindActivity whenever tabs are initialised, for either perspective.
 */
package com.garbenor.waiqing.ui.report.date;

import android.os.Bundle;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.ui.report.ReportFindActivity;
import com.garbenor.waiqing_dichan.R;

public class DateTabActivity extends PerspectiveTab2Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTextViewTitle.setText(R.string.report_date);
	}


	@Override
	protected void onInitTab(boolean bLeaderPerspective) {
		super.onInitTab(bLeaderPerspective);
		mFindClass = ReportFindActivity.class;
	}
}
