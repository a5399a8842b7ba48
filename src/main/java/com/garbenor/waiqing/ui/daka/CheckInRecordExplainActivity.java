/*
 * Lets the user write or edit the explanation for one check-in record and submit it. launch packs
 * the record's id, current explanation and the record itself into the intent, and onCreate
 * pre-fills the editor and registers FillRunner for the explanation event. The submit tab is
 * enabled only while the trimmed text is non-empty. Tapping it pushes the id, the trimmed text and
 * the record; FillRunner posts the id and explanation to "/attendance/explain", writes the text
 * onto the record and returns it. Pressing back with text present asks for confirmation first.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing_dichan.R;

public class CheckInRecordExplainActivity extends EditActivity
	implements OnChildViewClickListener,TextWatcher{

	private String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("id");
		mTabAdapter.setEnableItem(R.string.submit, false);
		// The listener is attached before setText, so a non-empty default explanation also passes
		// through onTextChanged.
		mEditText.addTextChangedListener(this);
		mEditText.setText(getIntent().getStringExtra("def"));
		mTabAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
		mTabAdapter.setOnChildViewClickListener(this);
		mEventManager.registerEventRunner(WQEventCode.HTTP_CheckInRecordExplain, new FillRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = null;
		ba.mTitleTextStringId = R.string.explain;
	}
	
	public static void launch(Activity act,CheckInRecord record){
		Intent intent = new Intent(act,CheckInRecordExplainActivity.class);
		intent.putExtra("id", record.getId());
		
		intent.putExtra("def", record.explain);
		intent.putExtra("record", record);
		act.startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// This check uses the untrimmed text, so whitespace alone still brings up the confirmation
		// dialog. Only the positive button finishes the screen.
		if(TextUtils.isEmpty(mEditText.getText().toString())){
			super.onBackPressed();
		}else{
			showYesNoDialog(R.string.yes,R.string.no, R.string.check_dialog_cancel_fill_msg, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								finish();
							}
						}
					});
		}
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View v) {
		TabButtonAdapter.TabButtonInfo info = (TabButtonAdapter.TabButtonInfo) item;
		// The submit tab is recognised by its icon rather than by a position or id.
		if(info.mIcon == R.drawable.tab_btn_done){
			String reason = SystemUtils.getTrimText(mEditText);
			// FillRunner relies on this order: the id at index 0, the reason at index 1, and the
			// record found by its type.
			pushEventSuccessFinish(WQEventCode.HTTP_CheckInRecordExplain,R.string.toast_fill_success, 
					mId,reason,getIntent().getSerializableExtra("record"));
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The text is trimmed here, so whitespace-only input keeps submit disabled.
		String str = SystemUtils.getTrimText(mEditText);
		if(TextUtils.isEmpty(str)){
			mTabAdapter.setEnableItem(R.string.submit, false);
		}else{
			mTabAdapter.setEnableItem(R.string.submit, true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	/**
	 * Runs for the explanation event. If doPost throws, the lines after it are skipped, so the
	 * record is not changed and the event is not marked successful.
	 */
	private static class FillRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception { 
			String id = (String) event.getParamAtIndex(0);
			String reason = (String) event.getParamAtIndex(1);
			CheckInRecord record = event.findParam(CheckInRecord.class);
			RequestParams params = new RequestParams();
			
			params.add("id", id);
	        params.add("explain", reason);
	        doPost(event, "/attendance/explain", params);
			// The record is updated only after the post returns, and it is added as a return value
			// for listeners of this event.
			record.explain = reason;
	        event.addReturnParam(record);
	        event.setSuccess(true);
		}
		
	}
}
