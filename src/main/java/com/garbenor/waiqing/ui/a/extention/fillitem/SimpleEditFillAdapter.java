/*
 * Shows a single inflated row holding a title TextView and an EditText. getView ignores position
 * and convertView and always returns the same view, so the section holds exactly one row. Setters
 * return this for chaining.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

public class SimpleEditFillAdapter extends HideableAdapter{
	
	/**
	 * Created once in the constructor and returned by every getView call.
	 */
	public View mConvertView;
	public EditText mEditText;
	public TextView mTextView;
	protected boolean mCheckFocus;
	
	public SimpleEditFillAdapter(Context context) {
		mConvertView = SystemUtils.inflate(context, R.layout.adapter_fill_simple_edit);
		mTextView = (TextView) mConvertView.findViewById(R.id.tv);
		mEditText = (EditText) mConvertView.findViewById(R.id.et);
	}
	
	/**
	 * Relies on the EditText already having layout params from inflation.
	 */
	public SimpleEditFillAdapter setWrapContent(){
		ViewGroup.LayoutParams lp = mEditText.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mEditText.setLayoutParams(lp);
		return this;
	}
	
	public SimpleEditFillAdapter setCheckFocus(boolean check){
		mCheckFocus= check;
		return this;
	}
	
	public SimpleEditFillAdapter setTitle(int res){
		mTextView.setText(res);
		return this;
	}
	
	public SimpleEditFillAdapter setTitle(String content){
		mTextView.setText(content);
		return this;
	}
	
	public SimpleEditFillAdapter setText(CharSequence text){
		mEditText.setText(text);
		return this;
	}
	
	/**
	 * The returned text is trimmed of leading and trailing whitespace.
	 */
	public String getText(){
		return mEditText.getText().toString().trim();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With focus checking on, every bind requests focus for the EditText.
		if(mCheckFocus){
			checkFocus(mEditText);
		}
		return mConvertView;
	}
	
	public static void checkFocus(EditText editText){
		// Acts only when the field can take focus in touch mode; otherwise nothing changes.
		if(editText.isFocusableInTouchMode()){
			editText.requestFocus();
			editText.setCursorVisible(false);
			editText.setCursorVisible(true);
		}
	}

}
