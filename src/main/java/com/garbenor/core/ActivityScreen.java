package com.garbenor.core;

import android.app.Activity;

/**
 * The screen of a BaseActivity. Apps subclass it to change the title bar and dialogs, and
 * return it from XApplication.onCreateScreen.
 */
public class ActivityScreen extends BaseScreen {

	public ActivityScreen(Activity a, BaseActivity.BaseAttribute attribute) {
		super(a, attribute);
	}
}
