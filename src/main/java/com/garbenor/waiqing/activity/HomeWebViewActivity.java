/*
 * Home-page web view with no tab bar and a blank title. It reloads on resume after a load error or
 * when the page has grown stale. Back moves the app to the home screen instead of closing it.
 * Helpers add hidden image buttons in the top corners.
 */
package com.garbenor.waiqing.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.garbenor.utils.SystemUtils;

public class HomeWebViewActivity extends WebViewActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras are written before super.onCreate runs.
		getIntent().putExtra("hastab", false);
		getIntent().putExtra("title", " ");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// reload after an error or when the page is older than 30 minutes
		if(isReceivedError() || getLoadTimeElapsed() > 30*60*1000){
			// The staleness limit works out to 1,800,000 ms.
			refresh();
		}
	}
	
	/**
	 * Adds an image button pinned top-right, 10dp down and 2dp in from the edge. Its clicks go to
	 * this activity, and it starts GONE, so the caller must make it visible.
	 */
	public View addImageButtonInRight(int imageresource) {
		View view = mBaseScreen.createTitleRightImageButton(imageresource);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP|Gravity.RIGHT;
		params.topMargin = SystemUtils.dipToPixel(this, 10);
		params.rightMargin = SystemUtils.dipToPixel(this, 2);
		view.setVisibility(View.GONE);
		view.setOnClickListener(this);
		addContentView(view, params);
		return view;
	}
	
	public View addImageButtonInLeft(int imageresource) {
		// Mirrors the right-side helper on the left, and also builds the button with the
		// title-right factory.
		View view = mBaseScreen.createTitleRightImageButton(imageresource);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP|Gravity.LEFT;
		params.topMargin = SystemUtils.dipToPixel(this, 10);
		params.leftMargin = SystemUtils.dipToPixel(this, 2);
		view.setVisibility(View.GONE);
		view.setOnClickListener(this);
		addContentView(view, params);
		return view;
	}
	
	@Override
	public View addTextButtonInTitleRight(int id) {
		// Returning null means no text button is placed in the title.
		return null;
	}
	
	@Override
	public void onBackPressed() {
		// The activity is not finished; the app is only sent to the home screen.
		SystemUtils.launchHome(this);
	}
}
