/*
 * Dialog positive-button listener that closes the activity passed to its constructor.
 */
package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.content.DialogInterface;

public class FinishActivityPositiveButtonDialogClickListener extends PositveButtonDialogClickListener{

	protected Activity mActivity;
	
	public FinishActivityPositiveButtonDialogClickListener(Activity activity){
		mActivity = activity;
	}
	
	@Override
	public void onPositiveButtonClicked(DialogInterface dialog) {
		// A null activity from the constructor makes this throw a NullPointerException.
		mActivity.finish();
	}

}
