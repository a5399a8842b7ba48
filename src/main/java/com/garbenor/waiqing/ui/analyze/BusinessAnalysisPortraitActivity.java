/*
 * Title-less web view screen that finishes when the page navigates to the full-exit scheme URL,
 * returning true so that URL isn't loaded; every other URL goes to the base handler.
 */
package com.garbenor.waiqing.ui.analyze;

import com.garbenor.waiqing.activity.WebViewActivity;

public class BusinessAnalysisPortraitActivity extends WebViewActivity{
	
	@Override
	protected void onInitAttribute(BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mHasTitle = false;
		
		mHandleTelUrl = false;
	}
	
	@Override
	protected boolean onOverrideUrlLoading(String url) {
		boolean ret = true;
		if (url.startsWith("xbwq://navigate.full.exit")){
			finish();
		}else{
			ret = super.onOverrideUrlLoading(url);
		}
		return ret;
	}
}
