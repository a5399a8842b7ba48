/*
 * Numeric variant of the single-line editor, limited to eight characters.
 */
package com.garbenor.waiqing.editactivity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;

public class EditNumberActivity extends SingleLineEditActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// setFilters replaces every earlier filter, leaving only this limit.
		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
	}
}
