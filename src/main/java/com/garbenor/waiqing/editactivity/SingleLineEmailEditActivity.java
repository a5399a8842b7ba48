/*
 * Single-line editor that asks the keyboard for an email-address layout once the base class has
 * prepared the field.
 */
package com.garbenor.waiqing.editactivity;

import android.os.Bundle;
import android.text.InputType;

public class SingleLineEmailEditActivity extends SingleLineEditActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}
}
