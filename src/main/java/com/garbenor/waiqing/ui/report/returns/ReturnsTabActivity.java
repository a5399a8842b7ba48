/*
 * Tab host for return reports that sets the screen title and chooses ReportFindActivity as its
 * find screen.
 */
package com.garbenor.waiqing.ui.report.returns;

import android.os.Bundle;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.ui.report.ReportFindActivity;
import com.garbenor.waiqing_dichan.R;

public class ReturnsTabActivity extends PerspectiveTab2Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextViewTitle.setText(R.string.report_returns);
	}
	
	@Override
	protected void onInitTab(boolean bLeaderPerspective) {
		super.onInitTab(bLeaderPerspective);
		// Set after super.onInitTab, so this value stays no matter what the base sets there.
		mFindClass = ReportFindActivity.class;
	}
}
