/*
 * Single-line editor for phone numbers: dial-pad keyboard and at most twenty characters.
 */
package com.garbenor.waiqing.editactivity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;

public class SingleLinePhoneEditActivity  extends SingleLineEditActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Replaces all earlier input filters with this single one.
		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
	}
}
