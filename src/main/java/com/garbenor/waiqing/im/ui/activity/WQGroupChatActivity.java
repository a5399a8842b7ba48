/*
 * Extends the shared group chat with a title-bar more button. Pressing it runs the base handler
 * and then opens the group info screen for this chat's id and name.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.garbenor.im.ui.simpleimpl.GroupChatActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

public class WQGroupChatActivity extends GroupChatActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addImageButtonInTitleRight(R.drawable.nav_btn_more);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		SystemUtils.launchIDAndNameActivity(this, GroupChatInfoActivity.class, mId, mName);
	}
}
