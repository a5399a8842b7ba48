/*
 * Tab container for the track report that adds a find button, pads its content by the tab button
 * height and takes location authority from the application instead of requesting it.
 */
package com.garbenor.waiqing.ui.locus;

import android.os.Bundle;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.PerspectiveTabActivity;
import com.garbenor.waiqing_dichan.R;

public class LocusReportTabActivity extends PerspectiveTabActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTextButtonInTitleRight(R.string.find);
		
		SystemUtils.setPaddingBottom(mViewContent, 
				getResources().getDimensionPixelSize(R.dimen.tab_btn_bg_height));
	}
	
	@Override
	protected void requestGetAuth() {
		// Authority is already held locally, so it is reported as granted at once and the UI is
		// built right after.
		onGetAuthSuccess(WQApplication.getLocAuth());
		initUI();
	}

	@Override
	protected boolean hasSubAndMyLookRange() {
		return false;
	}
}
