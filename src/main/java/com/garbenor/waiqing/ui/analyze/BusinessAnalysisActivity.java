/*
 * Web view screen for business analysis that requests its page URL by posting Http_GetWebViewUrl
 * with "/fun/analyze" and adds a refresh button on the right. The button appears only after a page
 * finishes without error and is hidden on errors. Every page navigation is intercepted: the graph
 * touch-down and touch-up scheme URLs hide and reshow the button, and any other URL opens
 * BusinessAnalysisSubActivity titled from the URL's title parameter.
 */
package com.garbenor.waiqing.ui.analyze;

import android.os.Bundle;
import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.HomeWebViewActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class BusinessAnalysisActivity extends HomeWebViewActivity{
	
	private View mViewRefresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandleTelUrl = false;
		//业务分析 
		pushEvent(WQEventCode.Http_GetWebViewUrl, "/fun/analyze");
		mViewRefresh = addImageButtonInRight(R.drawable.selector_stats_btn_refresh);
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mHasTitle = false;
	}
	
	@Override
	protected void onHandlePageFinish() {
		super.onHandlePageFinish();
		if (!isReceivedError()){
			mViewRefresh.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onHandlePageError() {
		super.onHandlePageError();
		mViewRefresh.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mViewRefresh){
			refresh();
		}else{
			super.onClick(v);
		}
	}
	
	@Override
	protected boolean onOverrideUrlLoading(String url) {
		if (url.startsWith("xbwq://ui-event.touch-down.graph")) {
			mViewRefresh.setVisibility(View.GONE);
		}else if(url.startsWith("xbwq://ui-event.touch-up.graph")) {
			mViewRefresh.setVisibility(View.VISIBLE);
		}else{
			Bundle bundle = buildLaunchBundle(url, WUtils.getUrlParam(url, "title"),false,false);
			SystemUtils.launchActivity(this, BusinessAnalysisSubActivity.class,bundle);
		}
		// Returning true for every URL keeps this web view from loading any navigation itself.
		return true;
	}
}
