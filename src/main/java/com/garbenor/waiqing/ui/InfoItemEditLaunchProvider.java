/*
 * Edits an info item in place inside a FillActivity row, swapping the row to its edit field and
 * showing the soft keyboard. onCreate must run first: it installs an InputMethodHelper and stores
 * the activity that every later callback uses. While editing, each text change updates the item
 * and the activity's find result. Launching another item commits the current one, and a keyboard
 * close stores the final text as the item's launch result.
 */
package com.garbenor.waiqing.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class InfoItemEditLaunchProvider implements FillActivity.InfoItemLaunchProvider,InputMethodHelper.OnInputMethodListener,TextWatcher{

	private FillActivity mActivity;
	private InfoItemAdapter.InfoItem mLastEditInfoItem;
	private EditText mLastEditText;
	private TextView mLastTextView;
	
	public void onCreate(FillActivity activity) {
		new InputMethodHelper().startListen(activity, this);
		mActivity = activity;
	}

	@Override
	public void onLaunch(FillActivity.InfoItemLaunchInfo launchInfo, InfoItemAdapter.InfoItem ii, View v,
			FillActivity activity) {
		// Commits any previous edit first, so only one row is in edit mode and the old field's
		// watcher is detached.
		currentInputFinish(true);
		ii.mIsEditing = true;
		mLastEditInfoItem = ii;
		
		EditText et = (EditText)v.findViewById(R.id.etInfo);
		TextView tv = (TextView)v.findViewById(R.id.tvInfo);
		et.setInputType(ii.mEditInputType);
		InfoItemAdapter.setUseEditUI(et, tv, ii);
		// currentInputFinish removes this watcher again; otherwise typing in an old field would
		// update whichever item is current.
		et.addTextChangedListener(this);
		mLastEditText = et;
		mLastTextView = tv;
		
		InputMethodManager imm = (InputMethodManager)et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);
	}

	@Override
	public FindActivity.FindResult onBuildFindResult(String from) {
		return null;
	}

	@Override
	public void onInputMethodOpend() {
		WUtils.hideView(mActivity, R.id.hlv);
	}

	@Override
	public void onInputMethodClosed() {
		currentInputFinish(false);
		WUtils.showView(mActivity, R.id.hlv);
	}

	/**
	 * bSwitch true means another item is taking over, so the trimmed text is written to the item
	 * and the row is redrawn. False means the keyboard closed, so the text goes to the activity as
	 * the item's launch result. Without a current item this does nothing.
	 */
	protected void currentInputFinish(boolean bSwitch){
		if(mLastEditInfoItem != null){
			mLastEditInfoItem.mIsEditing = false;
			if(mLastEditText != null){
				mLastEditText.removeTextChangedListener(this);
				final String text = SystemUtils.getTrimText(mLastEditText);
				if(bSwitch){		
					mLastEditInfoItem.mInfo = text;
					if(mLastTextView != null){
						InfoItemAdapter.setUseEditUI(mLastEditText, mLastTextView, mLastEditInfoItem);
						mLastTextView = null;
					}
				}else{
					mActivity.setInfoItemLaunchInfoResult(mLastEditInfoItem.getId(), 
								buildFindResult(mLastEditInfoItem.getId(), text));
				}
				mLastEditText = null;
			}
			mLastEditInfoItem = null;
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Changes are ignored once the edit is finished and the item reference is cleared.
		if(mLastEditInfoItem != null){
			String text = String.valueOf(s).trim();
			mLastEditInfoItem.info(text);
			mActivity.setFindResult(mLastEditInfoItem.getId(), 
					buildFindResult(mLastEditInfoItem.getId(), text));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * An existing result for the id is reused so its other fields survive; both id and showString
	 * are set to the content, e.g. typing "abc" gives id "abc" and showString "abc".
	 */
	public FindActivity.FindResult buildFindResult(String id,String content){
		FindActivity.FindResult fr = mActivity.getFindResult(id);
		if(fr == null){
			fr = new FindActivity.FindResult(content);
		}
		fr.id = content;
		fr.showString = content;
		return fr;
	}
	
}
