package com.garbenor.waiqing.ui.report;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells a listener whenever its size changes (e.g. when the soft keyboard
 * resizes the window).
 */
public class ResizeLayout extends LinearLayout{

	public static interface OnResizeListener{
		public void OnResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener mOnResizeListener;

	public ResizeLayout(Context context) {
		super(context);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener l){
		mOnResizeListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(mOnResizeListener != null){
			mOnResizeListener.OnResize(w, h, oldw, oldh);
		}
	}
}
