/*
 * Single-line form of the edit screen: Enter is blocked and text sits left and vertically
 * centered; the typed variants extend it.
 */
package com.garbenor.waiqing.editactivity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.garbenor.utils.SystemUtils;

public class SingleLineEditActivity extends EditActivity implements View.OnKeyListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SystemUtils.filterEnterKey(mEditText);
		mEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
		// Zero minimums let the field shrink to a single line's height.
		mEditText.setMinHeight(0);
		mEditText.setMinimumHeight(0);
		mEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mEditText.setOnKeyListener(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_ENTER){
			// Consuming Enter stops a newline from reaching the field; other keys pass on.
			return true;
		}
		return false;
	}
}
