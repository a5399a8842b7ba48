/*
 * Detects the soft keyboard opening or closing by adding an empty full-size FrameLayout to the
 * activity content and watching its height.
 */
package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public class InputMethodHelper {

	private int mInitHeight;
	private OnInputMethodListener mListener;
	
	public View startListen(Activity activity,OnInputMethodListener listener){
		mListener = listener;
		
		View v = new FrameLayout(activity){
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				// The first measured height is the keyboard-closed baseline, so startListen must
				// be called while the keyboard is hidden.
				if(mInitHeight == 0){
					mInitHeight = h;
				}
				
				// oldh is 0 on the first layout, which is skipped. After that, a height back at
				// the baseline means closed and a smaller one means open: with a baseline of 1800,
				// a new height of 1100 reports opened.
				if(oldh != 0){
					if(h == mInitHeight){//隐藏
						// Posting delivers the callback after the current layout pass.
						post(new Runnable() {
							
							@Override
							public void run() {
								if(mListener != null){
									mListener.onInputMethodClosed();
								}
							}
						});
					}else if(h < mInitHeight){//显示
						post(new Runnable() {
							
							@Override
							public void run() {
								if(mListener != null){
									mListener.onInputMethodOpend();
								}
							}
						});
					}
				}
			}
		};
		activity.addContentView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		return v;
	}
	
	public interface OnInputMethodListener{
		public void onInputMethodOpend();
		public void onInputMethodClosed();
	}
}
