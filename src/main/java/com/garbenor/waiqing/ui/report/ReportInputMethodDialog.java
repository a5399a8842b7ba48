/*
 * Full-screen dialog with an invisible EditText that takes keyboard input while the soft keyboard
 * is forced open. It closes itself when the keyboard is dismissed: each time the parent
 * ResizeLayout reports a resize, the field's on-screen Y is compared with the previous one, and a
 * larger value cancels the dialog.
 */
package com.garbenor.waiqing.ui.report;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.EditText;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing_dichan.R;

public class ReportInputMethodDialog extends Dialog{

	public EditText mEditText;
	/**
	 * -1 means no baseline yet; the first resize only records the position.
	 */
	private int mHeightInScreen = -1;
	private int mNewHeightInScreen = 0;
	
	public ReportInputMethodDialog(Context context) {
		super(context, R.style.imm);
		setContentView(R.layout.report_dialog_inputmethod);
		mEditText = (EditText)findViewById(R.id.mIMMEditText);
		GoodsCountHelper.setInputType(mEditText);
		findViewById(com.garbenor.library.R.id.view).setMinimumHeight(XApplication.getScreenHeight());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Alpha 0 hides the field but it still takes input.
		ViewHelper.setAlpha(mEditText, 0);
		ResizeLayout rl = (ResizeLayout)mEditText.getParent();
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				mNewHeightInScreen = getEditTextHeightInScreen();
				if(mHeightInScreen == -1){
					mHeightInScreen = mNewHeightInScreen;
				}else{
					// the edit text moving down means the soft keyboard was hidden
					if(mHeightInScreen < mNewHeightInScreen){
						cancel();
					}
					mHeightInScreen = mNewHeightInScreen;
				}
			}
		});
	}

	/**
	 * Returns the field's top Y on screen in pixels, not its height.
	 */
	public int getEditTextHeightInScreen(){
		int p[] = new int[2];
		mEditText.getLocationOnScreen(p);
		return p[1];
	}
	
}
