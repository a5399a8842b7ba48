/*
 * A business-analysis sub-screen for client visits: when created it pushes a web view URL request
 * for the visit analysis path, and it swaps the inherited title text for a string resource.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing_dichan.R;

public class ClientVisitAnalyzeActivity extends BusinessAnalysisSubActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pushEvent(WQEventCode.Http_GetWebViewUrl, "/analyzee/visit");
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Clearing the text title leaves the resource id set next as the only title value given.
		ba.mTitleText = null;
		ba.mTitleTextStringId = R.string.clientvisit_analysis_title;
	}
}
