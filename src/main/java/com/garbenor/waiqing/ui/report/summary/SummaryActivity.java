/*
 * Lists work summary reports with photos. It wires the add, delete, modify and list events to a
 * runner that loads Summary objects from the summary list endpoint.
 */
package com.garbenor.waiqing.ui.report.summary;

import android.os.Bundle;

import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing_dichan.R;

public class SummaryActivity extends ReportPhotoActivity<Summary>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initReportActivity() {
		initEventAndRunner(WQEventCode.HTTP_ReportSummaryAdd, WQEventCode.HTTP_ReportSummaryDelete,
				WQEventCode.HTTP_ReportSummaryModify, WQEventCode.HTTP_ReportSummaryList, 
				new SimpleGetListRunner("/reportlist/summalist", Summary.class));
	}

	@Override
	protected int getAddAdapterTextId() {
		// Returns 0 instead of a string resource id for the add entry.
		return 0;
	}

	@Override
	protected String getFunctionName() {
		return getString(R.string.report_summary);
	}
}
