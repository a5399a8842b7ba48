/*
 * Lets the user edit the remark on a recent chat. The chat is named by the "id" extra, the edit
 * box is prefilled from "def", and the title is built from "name"; launch puts all three extras.
 * Pressing the title's OK button trims the text and stores it, with a time value, as the recent
 * chat's extra object. The screen closes from inside that edit callback. The added left-hand
 * cancel button behaves like Back.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatEditCallback;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.im.RemarkInfo;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class RemarkActivity extends XBaseActivity implements View.OnClickListener{

	private EditText mEditText;
	private String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mId = getIntent().getStringExtra("id");
		
		mRelativeLayoutTitle.setBackgroundResource(R.drawable.nav_bg_gray);
		mEditText = (EditText) findViewById(R.id.et);
		mEditText.setText(getIntent().getStringExtra("def"));
		
		TextView tvRight = (TextView) addTextButtonInTitleRight(R.string.ok);
		tvRight.setBackgroundResource(R.drawable.nav_btn_red_60h);
		tvRight.setPadding(SystemUtils.dipToPixel(this, 8), 0, SystemUtils.dipToPixel(this, 8), 0);
		SystemUtils.setTextColorResId(tvRight, R.color.white);
		
		View v = WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, R.string.cancel);
		// Given the btnBack id so that onClick below recognizes it and routes it to onBackPressed.
		v.setId(R.id.btnBack);
		v.setOnClickListener(this);
		WUtils.setSoftInputVisibleAndResize(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getString(R.string.remark_title,getIntent().getStringExtra("name"));
	}
	
	public static void launch(Activity activity,String id,String name,String def){
		Intent intent = new Intent(activity, RemarkActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("def", def);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Moves the cursor to the end of the prefilled text. This runs after onCreate, so the text
		// set there is already in the box.
		mEditText.setSelection(mEditText.getText().length());
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// Leading and trailing spaces are dropped before saving, and the text is captured as final
		// so the callback can use it.
		final String text = SystemUtils.getTrimText(mEditText);
		RecentChatManager.getInstance().editRecentChat(mId, new RecentChatEditCallback() {
			
			@Override
			public boolean onEditRecentChat(RecentChat rc) {
				// The stored time is the fixed system time divided by 1000 with integer division,
				// e.g. 1500000000123 becomes 1500000000.
				RemarkInfo ri = new RemarkInfo(text, XApplication.getFixSystemTime() / 1000);
				rc.setExtraObj(ri);
				// The screen closes only when the callback runs. The true return value goes back
				// to the recent-chat manager.
				finish();
				return true;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnBack){
			onBackPressed();
		}
	}
}
