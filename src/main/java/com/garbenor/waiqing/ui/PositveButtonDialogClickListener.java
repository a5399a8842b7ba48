/*
 * Dialog listener that passes only positive-button clicks to the subclass; every other which
 * value, such as negative, neutral or a list index, is dropped.
 */
package com.garbenor.waiqing.ui;

import android.content.DialogInterface;

public abstract class PositveButtonDialogClickListener implements DialogInterface.OnClickListener{

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			onPositiveButtonClicked(dialog);
		}
	}

	public abstract void onPositiveButtonClicked(DialogInterface dialog);
}
