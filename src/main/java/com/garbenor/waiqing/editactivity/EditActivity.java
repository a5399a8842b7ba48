/*
 * Full-screen text editor opened for a result: it shows the text of the FindResult passed in, lets
 * the user change it, and on leaving returns the trimmed text as a new FindResult in the "result"
 * extra. The title comes from the "id" extra, emoji input is filtered, and the single-line
 * subclasses reshape the same field after onCreate. Back presses go through finish, so leaving
 * either way builds the result from the field's current text.
 */
package com.garbenor.waiqing.editactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garbenor.common.EmojiInputFilter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XBaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQScreen;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class EditActivity extends XBaseActivity implements WQScreen.OfflineKeepTitle{
	
	/**
	 * Shared with subclasses, which change its input type and filters once super.onCreate has
	 * found it.
	 */
	protected EditText mEditText;
	
	protected TabButtonAdapter mTabAdapter;

	/**
	 * When this extra is true, empty trimmed text sets no result; launchForResult never puts it,
	 * so callers add it themselves.
	 */
	public static final String KEY_IGNORE_NULL_RESULT = "ignore_null_result";
	
	private final boolean DEFAULT_IGNORE_NULL_RESULT = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTabAdapter = WUtils.initBottomTabUI(this);
		mEditText = (EditText) findViewById(R.id.et);
        mIsEditTextClickOutSideSwallowTouch = false;
        registerEditTextForClickOutSideHideIMM(mEditText);
        registerEditTextForClickOutSideHideIMM(findViewById(R.id.hlv));
        
		// Null when no "data" extra was given, which leaves the field empty.
		FindActivity.FindResult result = (FindActivity.FindResult) getIntent().getSerializableExtra("data");
		if (result != null) {
			mEditText.setText(result.showString);
		}
		SystemUtils.addEditTextInputFilter(mEditText, new EmojiInputFilter());
		WUtils.setSoftInputVisibleAndResize(this);
    }
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
		mEditText.setSelection(mEditText.getText().length());// 设置初始焦点在文本后面
    }

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = getIntent().getStringExtra("id");
		attribute.mActivityLayoutId = R.layout.activity_edit;
	}
	
	public static void launchForResult(Activity activity,String id,FindActivity.FindResult findResult,int requestCode){
		Intent intent = new Intent(activity, EditActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("data", findResult);
		activity.startActivityForResult(intent, requestCode);
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	public void finish(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		
		Intent data = new Intent();
		String text = SystemUtils.getTrimText(mEditText);
		// The trimmed text fills both fields of the FindResult.
		data.putExtra("result", new FindActivity.FindResult(text,text));
		if(getIntent().getBooleanExtra(KEY_IGNORE_NULL_RESULT, DEFAULT_IGNORE_NULL_RESULT)){
			// With the flag on and empty text no result is set here, so the caller sees the
			// default canceled code unless an earlier setResult ran.
			if (!TextUtils.isEmpty(text)) {
				setResult(RESULT_OK, data);
			}
		}else{
			setResult(RESULT_OK, data);
		}
		// setResult has to run before super.finish for the caller to receive it.
		super.finish();
	}
}
