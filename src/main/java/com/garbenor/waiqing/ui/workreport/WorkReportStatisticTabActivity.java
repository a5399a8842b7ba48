/*
 * Builds a tabbed statistics screen with one page for each of the report functions 35, 36 and 37,
 * skipping any that WQApplication.filterFunction rejects, and records a start page matching the
 * current function id.
 */
package com.garbenor.waiqing.ui.workreport;

import android.content.Intent;
import android.os.Bundle;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.utils.WUtils;

public class WorkReportStatisticTabActivity extends TitleTabViewPagerActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDirectLoad = false;
		addTab("35");
		addTab("36");
		addTab("37");
		// The page index is looked up among the tab intents, whose actions createIntent sets to
		// the fun id, so this must run after the addTab calls.
		getIntent().putExtra("page", indexOfIntentByAction(WUtils.getFunId(this)));
		initViewPager();
	}
	
	public void addTab(String funId){
		if(!WQApplication.filterFunction(funId)){
			Intent i = createIntent(funId);
			addTab(WorkReportUtils.getStatisticTitle(funId), i);
			i.putExtra("fun_id", funId);
		}
	}
	
	public Intent createIntent(String funId){
		Intent i = new Intent(this,WorkReportStatisticActivity.class);
		i.setAction(funId);
		return i;
	}
}
