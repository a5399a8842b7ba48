/*
 * List screen for display reports. onCreate binds the add event, and initReportActivity wires the
 * add, delete, modify and list event codes to a runner that fetches the exhibit list as Display
 * objects. The adapter stacks three sections in this order: the add entry, the drafts, then the
 * fetched reports.
 */
package com.garbenor.waiqing.ui.report.display;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing_dichan.R;

public class DisplayActivity extends ReportPhotoActivity<Display> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindTriggerAddEventCode(WQEventCode.HTTP_ReportDisplayAdd, true);
	}
	
	@Override
	protected void initReportActivity() {
		initEventAndRunner(WQEventCode.HTTP_ReportDisplayAdd,
				WQEventCode.HTTP_ReportDisplayDelete, 
				WQEventCode.HTTP_ReportDisplayModify, 
				WQEventCode.HTTP_ReportDisplayList,
				new SimpleGetListRunner("/reportlist/exhibitlist",Display.class));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.chenlie;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sa = new SectionAdapter();
		
		// mAddAdapter is not created here; it is an inherited field that must already be set when
		// this runs.
		sa.addSection(mAddAdapter);
		
		// The draft and set adapters are built here and stored in inherited fields, so they exist
		// only after onCreateAdapter has run.
		mDraftAdapter = createDraftAdapter();
		sa.addSection(mDraftAdapter);
		
		mSetAdapter = onCreateSetAdapter();
		sa.addSection(mSetAdapter);
		
		return sa;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.add;
	}
}
