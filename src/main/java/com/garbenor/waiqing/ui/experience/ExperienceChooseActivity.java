/*
 * Web screen for picking an experience mode, loaded from a path the server resolves through an
 * event. The back key and the left title button both ask for confirmation and, on yes, return to
 * the login screen. Every link is intercepted. A link with the practice prefix stores the
 * experience type and logs in with the account and password from the launching intent, and any
 * other link opens in ExperienceWebActivity.
 */
package com.garbenor.waiqing.ui.experience;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.activity.WebViewActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class ExperienceChooseActivity extends WebViewActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Put into the launching intent before the base class's onCreate runs.
		getIntent().putExtra("title", getString(R.string.experience_center));
		super.onCreate(savedInstanceState);
		registerPlugin(new LoginFinishPlugin());
		pushEvent(WQEventCode.Http_GetWebViewUrl,"/fun/expenter");
		
		View v = WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, R.string.experience_exit);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		showYesNoDialog(R.string.experience_exit_dialog_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					Intent i = new Intent(ExperienceChooseActivity.this, LoginActivity.class);
					// CLEAR_TOP removes the activities above an existing login screen in the task
					// instead of stacking a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
		});
	}
	
	@Override
	public View addTextButtonInTitleRight(int textId) {
		// Returning null gives this screen no right title button.
		return null;
	}
	@Override
	protected boolean onOverrideUrlLoading(String url) {
		if(url.startsWith("xbwq://navigate.native.practice")){
			String prefix = "xbwq://navigate.native.practice";
			String account = getIntent().getStringExtra("account");
			String pwd = getIntent().getStringExtra("pwd");
			// Skips the one separator character after the prefix, so a link of the prefix followed
			// by "/abc" gives the type "abc".
			String type = url.substring(prefix.length()+1);
			WQApplication.setExperienceType(type);
			pushEvent(WQEventCode.HTTP_Login, account,pwd,false);
		}else{
			Class<ExperienceWebActivity> c = ExperienceWebActivity.class;
			Bundle b = WebViewActivity.buildLaunchBundle(url, false);
			SystemUtils.launchActivity(this, c, b);
		}
		// Returning true for every link keeps the web view itself from navigating.
		return true;
	}
}
