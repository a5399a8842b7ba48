/*
 * Shows one user's track for one chosen day as a standalone screen. The user id, name and time are
 * taken from the launch intent, and the title is set from them before the track is requested. Back
 * simply finishes the screen.
 */
package com.garbenor.waiqing.ui.locus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class LocusActivity extends SubordinateLocusActivity{
	
	/**
	 * `time` is in milliseconds; `onCreate` divides it by 1000 to format the date in the title.
	 */
	public static void launch(Activity activity,long time,String id,String name){
		Intent it = new Intent(activity, LocusActivity.class);
		it.putExtra("time", time);
		it.putExtra("id", id);
		it.putExtra("name", name);
		activity.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These fields must be set before `requestGetLocus` runs below, which is why the request
		// comes last.
		mCurrentUserId = getIntent().getStringExtra("id");
		mChooseTime = getIntent().getLongExtra("time", 0);
		mCurrentUserName = getIntent().getStringExtra("name");
		mTextViewTitle.setText(mCurrentUserName + " " + DateFormatUtils.format(mChooseTime / 1000, DateFormatUtils.dfBarsYMd));
		mViewTitleRight.setVisibility(View.VISIBLE);
		requestGetLocus();
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = null;
		ba.mActivityLayoutId = R.layout.locus_activity;
		ba.mAddBackButton = true;
	}
	
	@Override
	protected void onMapViewInited() {
		// The full-screen button is hidden once the map is ready.
		mBtnFullScreen.setVisibility(View.GONE);
	}
	
	@Override
	protected int getExcuteEventCode() {
		return 0;
	}
	
	@Override
	protected int getLeftWidth() {
		return 0;
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
	}
}
