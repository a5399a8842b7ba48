/*
 * Adds a SimpleEditFillAdapter section to the form and hands its EditText and title view to
 * BaseEditFillHandler. Focus checking is on, so the field requests focus each time it is bound.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.ui.EditTextInListViewHelper;

public class SimpleEditFillHandler extends BaseEditFillHandler{

	private SimpleEditFillAdapter mAdapter;
	
	public SimpleEditFillHandler(FillActivity fa,SectionAdapter sa){
		mAdapter = new SimpleEditFillAdapter(fa)
		.setCheckFocus(true);
		sa.addSection(mAdapter);
		
		EditTextInListViewHelper.handleScrollInListView(mAdapter.mEditText);
	}
	
	@Override
	public void pluginRegistered(String id) {
		super.pluginRegistered(id);
		
		// Once registered, the title defaults to the item id; setTitle can replace it afterwards.
		mAdapter.setTitle(id);
	}
	
	public void show(boolean show){
		mAdapter.setIsShow(show);
	}
	
	public void setTitle(String title){
		mAdapter.setTitle(title);
	}
	
	@Override
	public EditText getEditText() {
		return mAdapter.mEditText;
	}

	@Override
	public TextView getTitleTextView() {
		return mAdapter.mTextView;
	}

}
