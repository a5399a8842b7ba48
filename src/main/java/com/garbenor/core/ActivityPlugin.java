package com.garbenor.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * A piece of behaviour added to an activity with registerPlugin. It follows the activity's
 * life cycle through the hooks below.
 */
public abstract class ActivityPlugin<T extends BaseActivity> {

	protected T mActivity;

	/**
	 * Called by registerPlugin.
	 */
	public void setActivity(T activity) {
		mActivity = activity;
	}

	protected void onPostCreate(Bundle savedInstanceState) {
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	protected void onDestroy() {
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void onSaveInstanceState(Bundle outState) {
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Return true when the back key is used up here.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Sees every touch first; return true to swallow it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return false;
	}
}
