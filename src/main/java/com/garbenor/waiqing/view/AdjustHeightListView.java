/*
 * Lets the list grow to the full height of its rows unless the parent fixes an exact height, and
 * caps it at the height given to setMaxHeight. onMeasure records in mNeedTouchEvent whether the
 * list is clipped, and the touch methods read that flag.
 */
package com.garbenor.waiqing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class AdjustHeightListView extends ListView{

	private int mMaxHeight;
	/**
	 * True only when the last onMeasure got an exact height or had to cap the list, so rows may be
	 * hidden.
	 */
	private boolean mNeedTouchEvent;
	
	public AdjustHeightListView(Context context) {
		super(context);
		init();
	}
	
	public AdjustHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		setVerticalScrollBarEnabled(false);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With every row visible, move events are neither intercepted nor handled, so a scrolling
		// parent gets them; down and up still reach the list.
		if(!mNeedTouchEvent && ev.getAction() == MotionEvent.ACTION_MOVE){
			return false;
		}else{
			return super.onInterceptTouchEvent(ev);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(!mNeedTouchEvent && ev.getAction() == MotionEvent.ACTION_MOVE){
			return false;
		}else{
			return super.onTouchEvent(ev);
		}
	}
	
	public void setMaxHeight(int maxHeight){
		mMaxHeight = maxHeight;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mNeedTouchEvent = false;
		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY){
			mNeedTouchEvent = true;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}else{
			// Measure with all items expanded, then clamp to the max height
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// A max height of zero or less means no cap.
			if(mMaxHeight > 0 && getMeasuredHeight() > mMaxHeight){
				mNeedTouchEvent = true;
				setMeasuredDimension(getMeasuredWidth(), mMaxHeight);
			}
		}
	}
	
}
