package com.garbenor.waiqing.editactivity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;

/**
 * Edits a signed decimal number with at most two digits after the point.
 */
public class EditNumberDecimalActivity extends SingleLineEditActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), new DecimalFilter()});
	}
	
	/**
	 * Keeps at most two digits after the decimal point.
	 */
	private static class DecimalFilter implements InputFilter{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			String result = new StringBuilder(dest).replace(dstart, dend, 
					source.subSequence(start, end).toString()).toString();
			int pos = result.indexOf('.');
			if(pos >= 0 && result.length() - pos - 1 > 2){
				return "";
			}
			return null;
		}
	}
}
