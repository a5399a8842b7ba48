package com.garbenor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A small badge text view for an unread count: white bold text centred on the background the
 * caller sets, at least as wide as it is tall.
 */
public class UnreadNumberView extends TextView {
	
	public UnreadNumberView(Context context) {
		this(context, null);
	}
	
	public UnreadNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, 
				getResources().getDisplayMetrics());
		setPadding(padding, 0, padding, 0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// a single digit gives a round badge, more digits a wider pill
		if(getMeasuredWidth() < getMeasuredHeight()){
			setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
		}
	}
}
