/*
 * List screen for photo reports, built on ReportPhotoActivity. initReportActivity binds the photo
 * add, delete, modify and list event codes, and the list runner fetches "/photo/list" and parses
 * each entry into Photo. onCreateAdapter stacks three sections in order: the add row, local
 * drafts, and fetched records. Both the draft and the fetched sections show the type through
 * PhotoTypeSetter. Add events arriving through the trigger bound in onCreate are handled only when
 * checkTriggerAdd passes.
 */
package com.garbenor.waiqing.ui.photo;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.ReportSetAdapter;
import com.garbenor.waiqing_dichan.R;

public class PhotoActivity extends ReportPhotoActivity<Photo>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindTriggerAddEventCode(WQEventCode.HTTP_PhotoAdd, true);
	}
	
	@Override
	protected void initReportActivity(){
		initEventAndRunner(WQEventCode.HTTP_PhotoAdd, 
				WQEventCode.HTTP_PhotoDelete, 
				WQEventCode.HTTP_PhotoModify, 
				WQEventCode.HTTP_PhotoList, 
				new SimpleGetListRunner("/photo/list", Photo.class));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.camera_upload;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter adapter = new SectionAdapter();
		
		// mAddAdapter is not created here, so it must already exist when this runs.
		adapter.addSection(mAddAdapter);
		
		mDraftAdapter = createDraftAdapter();
		adapter.addSection(mDraftAdapter);
		
		mSetAdapter = onCreateSetAdapter();
		adapter.addSection(mSetAdapter);
		
		// This must come after createDraftAdapter assigns mDraftAdapter, or it would hit a null
		// field.
		mDraftAdapter.setTypeNoChooseResId(R.string.no_choose_type);
		((ReportPhotoAdapter)mDraftAdapter).setTypeSetter(new PhotoTypeSetter());
		((ReportPhotoAdapter)mSetAdapter).setTypeSetter(new PhotoTypeSetter());
		return adapter;
	}
	
	@Override
	protected SetBaseAdapter<Photo> onCreateSetAdapter() {
		return super.onCreateSetAdapter();
	}
	
	@Override
	protected PerspectiveActivity.PerspectiveSetAdapter<Photo> createDraftAdapter() {
		return super.createDraftAdapter();
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.add;
	}
	
	/**
	 * Puts the record's type name into the row's type view, shared by draft and fetched rows.
	 */
	private static class PhotoTypeSetter implements ReportSetAdapter.TypeSetter<Photo>{

		@Override
		public void onSetType(Photo item, AskLeaveActivity.ViewHolder holder, View convertView) {
			holder.mTextViewType.setText(item.photo_type_name);
		}
	}

	@Override
	protected void onTriggerAddEvent(Event event) {
		// When the check fails the event is dropped without being handled.
		if(checkTriggerAdd()){
			handleTriggerAddEvent(event);
		}
	}
}
