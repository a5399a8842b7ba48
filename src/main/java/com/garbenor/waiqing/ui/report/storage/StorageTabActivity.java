/*
 * Tab screen for stock reports that sets its title after base creation and, after base tab setup,
 * points mFindClass at the report find screen.
 */
package com.garbenor.waiqing.ui.report.storage;

import android.os.Bundle;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.ui.report.ReportFindActivity;
import com.garbenor.waiqing_dichan.R;

public class StorageTabActivity extends PerspectiveTab2Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextViewTitle.setText(R.string.report_storage);
	}
	
	@Override
	protected void onInitTab(boolean bLeaderPerspective) {
		super.onInitTab(bLeaderPerspective);
		mFindClass = ReportFindActivity.class;
	}
}
