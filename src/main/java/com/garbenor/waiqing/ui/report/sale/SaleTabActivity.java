/*
 * Tab screen for sale reports that sets the sale title and, when tabs are set up, uses
 * ReportFindActivity as the find screen.
 */
package com.garbenor.waiqing.ui.report.sale;

import android.os.Bundle;

import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing.ui.report.ReportFindActivity;
import com.garbenor.waiqing_dichan.R;

public class SaleTabActivity extends PerspectiveTab2Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextViewTitle.setText(R.string.report_sale);
	}
	@Override
	protected void onInitTab(boolean bLeaderPerspective) {
		super.onInitTab(bLeaderPerspective);
		mFindClass = ReportFindActivity.class;
	}

}
