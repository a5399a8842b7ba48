/*
 * Opens a web page with auto-start guidance for the package named in the "pkg" extra. It asks for
 * the page URL through a Http_GetWebViewUrl event, and Back steps through the web history before
 * it closes the screen.
 */
package com.garbenor.waiqing.activity.main;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.WebViewActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class SecurityGuideActivity extends WebViewActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These extras go onto the intent before super.onCreate, so they are already there when
		// the base class's onCreate runs.
		getIntent().putExtra("hastab", false);
		getIntent().putExtra("title", getString(R.string.home_common_auto_start_guide));
		super.onCreate(savedInstanceState);
		
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("packet", getIntent().getStringExtra("pkg"));
		pushEvent(WQEventCode.Http_GetWebViewUrl, values, "/fun/security");
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
	}

	@Override
	public void onBackPressed() {
		if(mWebView.canGoBack()){
			mWebView.goBack();
		}else{
			super.onBackPressed();
		}
	}
}
