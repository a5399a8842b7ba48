/*
 * Screen for entering a display code, listing recently used codes kept in XDB. The done tab button
 * stays disabled while the trimmed text is empty, and tapping a stored code fills the text box. On
 * done, the code is saved as the newest entry, the stored list is trimmed, and the camera opens.
 * The chosen picture and the code then return to the caller as the pic and code extras.
 */
package com.garbenor.waiqing.ui.report.display;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing_dichan.R;

import java.util.Collections;
import java.util.List;

public class FillCodeActivity extends PullToRefreshTabButtonActivity implements TextWatcher{

	private EditText mEditTextCode;
	private CodeAdapter mCodeAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate, so it is in place before the parent sets up the screen.
		setUseDefaultAnimation(false);
		
		super.onCreate(savedInstanceState);
		
		disableRefresh();
		mEditTextCode = (EditText) findViewById(R.id.etCode);
		mEditTextCode.addTextChangedListener(this);
		// Codes are limited to 30 characters.
		SystemUtils.addEditTextLengthFilter(mEditTextCode, 30);
		registerEditTextForClickOutSideHideIMM(mEditTextCode);
		
		mTabButtonAdapter.addItem(R.string.report_fill_code_ok,R.drawable.tab_btn_done);
		
		// Needs mCodeAdapter, which onCreateAdapter assigns; the first check disables done while
		// the box is empty.
		loadCodes();
		checkInfoItemEmpty();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mTitleTextStringId = R.string.report_fill_code;
		ba.mActivityLayoutId = R.layout.report_display_activity_fillcode;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mCodeAdapter = new CodeAdapter();
	}
	
	// Most recently used codes first
	protected void loadCodes(){
		List<Code> lsData = XDB.getInstance().readAll(Code.class, true);
		// Reverses the stored order in place before handing the list to the adapter.
		Collections.reverse(lsData);
		mCodeAdapter.replaceAll(lsData);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		Object obj = parent.getItemAtPosition(position);
		// Items that are not a Code, including null, are ignored.
		if(obj != null && obj instanceof Code){
			Code c = (Code) obj;
			mEditTextCode.setText(c.getId());
		}
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tbi) {
		super.onTabButtonClicked(tbi);
		if(tbi.mIcon == R.drawable.tab_btn_done){
			String code = SystemUtils.getTrimText(mEditTextCode);
			if(!TextUtils.isEmpty(code)){
				Code curCode = new Code(code);
				// Deleting before inserting moves a reused code to the end of the stored order, so
				// it counts as newest and is not the next one dropped.
				XDB.getInstance().delete(curCode.getId(), Code.class, true);
				XDB.getInstance().updateOrInsert(curCode, true);
				{
					// Keep at most 20 stored codes, dropping the oldest
					int count = XDB.getInstance().readCount(Code.class, true);
					// Only one entry is removed per save, so 21 stored codes fall back to 20.
					if(count > 20){
						Code first = XDB.getInstance().readFirst(Code.class, true);
						XDB.getInstance().delete(first.getId(), Code.class, true);
					}
				}
				loadCodes();
				
				// The code text stays in the box, so onPictureChoosed can read it when the camera
				// returns.
				launchCameraPhoto(false);
			}
		}
	}

	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		super.onPictureChoosed(filePath, displayName);
		
		// Sends the picture path and the trimmed code back to the caller, then closes.
		Intent intent = new Intent();
		intent.putExtra("pic", filePath);
		intent.putExtra("code", SystemUtils.getTrimText(mEditTextCode));
		setResult(RESULT_OK,intent);
		finish();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Rechecks on every edit, so the done button tracks whether the trimmed text is empty.
		checkInfoItemEmpty();
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	public void checkInfoItemEmpty() {
		mTabButtonAdapter.setEnableItem(R.string.report_fill_code_ok, !TextUtils.isEmpty(SystemUtils.getTrimText(mEditTextCode)));
	}
	
	private static class CodeAdapter extends SetBaseAdapter<Code>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are plain TextViews built in code and reused, with only the text reset for each
			// position.
			if(convertView == null){
				Context context = parent.getContext();
				TextView tvItem = new TextView(context);
				
				SystemUtils.setTextColorResId(tvItem, com.garbenor.library.R.color.normal_black);
				tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tvItem.setGravity(Gravity.CENTER_VERTICAL);
				
				tvItem.setBackgroundResource(com.garbenor.library.R.drawable.selector_list_item_bg);
				tvItem.setMinimumHeight(SystemUtils.dipToPixel(context, 50));
				tvItem.setPadding(
						SystemUtils.dipToPixel(context, 14), 
						SystemUtils.dipToPixel(context, 4), 
						SystemUtils.dipToPixel(context, 6), 
						SystemUtils.dipToPixel(context, 4));
				
				convertView = tvItem;
			}
			
			TextView tvItem = (TextView) convertView;
			Code code = (Code) getItem(position);
			tvItem.setText(code.getId());
			
			return convertView;
		}
	}
}
