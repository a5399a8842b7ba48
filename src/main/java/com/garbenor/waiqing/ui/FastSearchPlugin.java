package com.garbenor.waiqing.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XBaseActivity;
import com.garbenor.waiqing_dichan.R;

/**
 * Searches while the user types: a short pause in typing into the search box, or the keyboard's
 * search action, runs the search of the activity's search button (R.id.btnSearch, e.g. the
 * SearchPlugin's); clearing the box does so at once, which closes the results.
 */
public class FastSearchPlugin extends ActivityPlugin<XBaseActivity> implements TextWatcher,TextView.OnEditorActionListener{
	
	private static final long SEARCH_DELAY = 500;
	
	private EditText mEditText;
	private String mLastSearchText = "";
	
	private Runnable mRunnableSearch = new Runnable() {
		@Override
		public void run() {
			search();
		}
	};
	
	public FastSearchPlugin(XBaseActivity activity,EditText editText){
		mActivity = activity;
		mEditText = editText;
		mEditText.addTextChangedListener(this);
		mEditText.setOnEditorActionListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		mEditText.removeCallbacks(mRunnableSearch);
		if(TextUtils.isEmpty(s.toString().trim())){
			search();
		}else{
			mEditText.postDelayed(mRunnableSearch, SEARCH_DELAY);
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE){
			mEditText.removeCallbacks(mRunnableSearch);
			// the same text may be searched again on purpose
			mLastSearchText = null;
			search();
			return true;
		}
		return false;
	}
	
	private void search(){
		if(mActivity == null || mActivity.isFinishing()){
			return;
		}
		String text = mEditText.getText().toString().trim();
		if(text.equals(mLastSearchText)){
			return;
		}
		View btn = mActivity.findViewById(R.id.btnSearch);
		if(btn != null){
			mLastSearchText = text;
			btn.performClick();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEditText.removeCallbacks(mRunnableSearch);
	}
}
