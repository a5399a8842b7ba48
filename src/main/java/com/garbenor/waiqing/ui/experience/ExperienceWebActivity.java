/*
 * Web screen for links opened from the experience chooser, with a back button in the title, back
 * presses handled through the base class flag, and no right title button.
 */
package com.garbenor.waiqing.ui.experience;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.WebViewActivity;

public class ExperienceWebActivity extends WebViewActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandleBackPress = true;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
	}
	
	@Override
	public View addTextButtonInTitleRight(int textId) {
		return null;
	}
}
