/*
 * Wraps one TextView, made in the constructor, that getView hands out for every position. It
 * starts blue at 14sp. Each setter changes that same view and returns the adapter, so calls can be
 * chained before the adapter is attached.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

public class SimpleTextViewAdapter extends HideableAdapter{
	
	/**
	 * Owned by the adapter and shared by every position; convertView is never used.
	 */
	private TextView mTextView;
	
	public SimpleTextViewAdapter(Context context){
		mTextView = new TextView(context);
		SystemUtils.setTextColorResId(mTextView, R.color.blue);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	}
	
	public TextView getTextView(){
		return mTextView;
	}
	
	/**
	 * The size is read in sp.
	 */
	public SimpleTextViewAdapter setTextSize(int size){
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		return this;
	}
	
	public SimpleTextViewAdapter setText(String text){
		mTextView.setText(text);
		return this;
	}
	
	/**
	 * All four values are in dp and are converted to pixels with the TextView's own context.
	 */
	public SimpleTextViewAdapter setPadding(int left,int top,int right,int bottom){
		Context context = mTextView.getContext();
		mTextView.setPadding(
				SystemUtils.dipToPixel(context, left), 
				SystemUtils.dipToPixel(context, top), 
				SystemUtils.dipToPixel(context, right), 
				SystemUtils.dipToPixel(context, bottom));
		return this;
	}
	
	/**
	 * Takes a color resource id, not a color value.
	 */
	public SimpleTextViewAdapter setColorResId(int resId){
		SystemUtils.setTextColorResId(mTextView, resId);
		return this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mTextView;
	}
}
