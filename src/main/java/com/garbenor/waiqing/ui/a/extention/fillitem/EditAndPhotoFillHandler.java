/*
 * Provides a list section holding a title, an edit text and a photo list, driven by the base
 * class's text and field syncing. The constructor builds the section adapter first, because the
 * base setActivity attaches its watcher to this edit text. After each field update or removal, run
 * is posted to the activity. It then either re-shows the title when photos exist or hides the
 * whole section, and it sets the title colour from whether the "default" item may be empty.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.ui.EditTextInListViewHelper;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;

public class EditAndPhotoFillHandler extends BaseEditFillHandler implements Runnable{

	private ReportGroupAdapter mAdapter;
	private BaseAdapter mPhotoAdapter;
	
	@SuppressLint("InflateParams")
	public EditAndPhotoFillHandler(FillActivity activity,BaseAdapter photoAdapter,SectionAdapter sa) {
		mAdapter = new ReportGroupAdapter(activity).setPhotoAdapter(photoAdapter);
		sa.addSection(mAdapter);
		// Applies the scroll handling from EditTextInListViewHelper to the edit text inside the
		// list.
		EditTextInListViewHelper.handleScrollInListView(mAdapter.mEditText);
		mPhotoAdapter = photoAdapter;
	}
	
	@Override
	public void pluginRegistered(String id) {
		super.pluginRegistered(id);
		
		mAdapter.setTitle(id);
		// Optional items start with a gray title.
		if(mActivity.isInfoItemCanEmpty(id)){
			SystemUtils.setTextColorResId(mAdapter.mTextView, R.color.gray);
		}
	}

	@Override
	public EditText getEditText() {
		return mAdapter.mEditText;
	}
	
	@Override
	public TextView getTitleTextView() {
		return mAdapter.mTextView;
	}

	@Override
	public void onRemoveSystemFields(CustomFields cf) {
		super.onRemoveSystemFields(cf);
		// Posted rather than run directly, so it runs after the base class has hidden or restyled
		// the views.
		mActivity.post(this);
	}

	@Override
	public void onUpdateSystemFields(CustomFields cf) {
		super.onUpdateSystemFields(cf);
		mActivity.post(this);
	}

	@Override
	public void run() {
		//如果当前activity中没有这个项
		if(mActivity.getInfoItemLaunchInfo(mId) == null){
			if(mPhotoAdapter.getCount() != 0){
				getTitleTextView().setVisibility(View.VISIBLE);
				getTitleTextView().setMaxHeight(Integer.MAX_VALUE);
				SystemUtils.setTextColorResId(getTitleTextView(),
						mActivity.isInfoItemCanEmpty("default")? R.color.gray 
								:com.garbenor.waiqing_dichan.R.color.must_fit_light);
			}else{
				mAdapter.setIsShow(false);
			}
		}else if(!mActivity.isInfoItemCanEmpty("default")){
			SystemUtils.setTextColorResId(getTitleTextView(),com.garbenor.waiqing_dichan.R.color.must_fit_light);
		}
	}

	protected class ReportGroupAdapter extends HideableAdapter{
		
		/**
		 * A single inflated view is created once and returned for every position, so the text and
		 * photo list survive rebuilds of the list.
		 */
		View mConvertView;
		TextView mTextView;
		EditText mEditText;
		ListView mListView;
		
		@SuppressLint("InflateParams")
		public ReportGroupAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, com.garbenor.waiqing_dichan.R.layout.adapter_fill_edit_and_photo);
			mTextView = (TextView)mConvertView.findViewById(com.garbenor.waiqing_dichan.R.id.tv);
			mEditText = (EditText)mConvertView.findViewById(com.garbenor.waiqing_dichan.R.id.et);
			mListView = (ListView)mConvertView.findViewById(com.garbenor.waiqing_dichan.R.id.lv);
			// The photo list is kept unfocusable so it does not take focus from the edit text.
			mListView.setFocusable(false);
			mListView.setDivider(null);
		}
		
		public ReportGroupAdapter setPhotoAdapter(BaseAdapter gridAdapter){
			mListView.setAdapter(gridAdapter);
			return this;
		}
		
		public ReportGroupAdapter setTitle(String title){
			mTextView.setText(title);
			return this;
		}
		
		public ReportGroupAdapter setText(CharSequence text){
			mEditText.setText(text);
			return this;
		}
		
		public String getText(){
			return mEditText.getText().toString().trim();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			// Focus on the edit text is checked each time the list asks for the view.
			SimpleEditFillAdapter.checkFocus(mEditText);
			return mConvertView;
		}
	}
}
