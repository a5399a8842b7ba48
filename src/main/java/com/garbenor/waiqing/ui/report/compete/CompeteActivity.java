/*
 * List screen for competitor reports. It hands the add, delete, modify and list event codes to the
 * base report-photo activity, sets its title and builds a sectioned list adapter. Rows are fetched
 * through a generic GET runner on the compete list path, which parses each row as a Compete.
 */
package com.garbenor.waiqing.ui.report.compete;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing_dichan.R;

public class CompeteActivity extends ReportPhotoActivity<Compete>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bindTriggerAddEventCode(WQEventCode.HTTP_ReportCompeteAdd, true);
	}

	@Override
	protected void initReportActivity() {
		initEventAndRunner(WQEventCode.HTTP_ReportCompeteAdd, 
				WQEventCode.HTTP_ReportCompeteDelete, 
				WQEventCode.HTTP_ReportCompeteModify, 
				WQEventCode.HTTP_ReportCompeteList, 
				new SimpleGetListRunner("/reportlist/competelist",Compete.class));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.jingpin;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Sections are stacked in call order: the add entry first, then drafts, then server
		// records, so reordering these calls reorders the rows on screen.
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(mAddAdapter);
		
		//设置草稿 item
		mDraftAdapter = createDraftAdapter();
		sectionAdapter.addSection(mDraftAdapter);
		
		//设置列表 item
		mSetAdapter =onCreateSetAdapter();
		sectionAdapter.addSection(mSetAdapter);
		return sectionAdapter;
	}
	
	protected int getAddAdapterTextId(){
		return R.string.add;
	}
}
