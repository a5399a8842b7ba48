/*
 * Single-line editor with a numeric keyboard, without the length filter of EditNumberActivity.
 */
package com.garbenor.waiqing.editactivity;

import android.os.Bundle;
import android.text.InputType;

public class SingleLineNumberEditActivity extends SingleLineEditActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
