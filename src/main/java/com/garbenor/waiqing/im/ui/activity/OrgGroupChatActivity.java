/*
 * Shows an organization group's chat on top of the shared chat screen and adds a title-bar button
 * that opens the group's info page. When no name came with the launch, the name is looked up in
 * the contact store and put in the title, and the button is hidden if the store has no entry for
 * this id. Each time the organization-group-changed event finishes, the store is checked again to
 * show or hide the button.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.im.IMContact;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.BaseChatActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing_dichan.R;

public class OrgGroupChatActivity extends BaseChatActivity{

	private View mViewTitleRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewTitleRight = addImageButtonInTitleRight(R.drawable.nav_btn_more);
		// A name passed in at launch is kept as is; the store is read only when that name is
		// empty.
		if(TextUtils.isEmpty(mName)){
			IMContact group = IMKernel.getInstance().getContact(mId);
			if(group != null){
				mName = group.getName();
				mTextViewTitle.setText(mName);
			}else{
				mViewTitleRight.setVisibility(View.GONE);
			}
		}
		// Registers for the change event so onEventRunEnd below receives it and can toggle the
		// button.
		addAndManageEventListener(WQEventCode.IM_OrgGroupChanged);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_chat;
	}

	@Override
	protected int getFromType() {
		return 3;
	}

	@Override
	protected boolean isGroupChat() {
		return true;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		SystemUtils.launchIDAndNameActivity(this, OrgGroupChatInfoActivity.class, mId, mName);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.IM_OrgGroupChanged){
			IMContact group = IMKernel.getInstance().getContact(mId);
			if(group == null){
				mViewTitleRight.setVisibility(View.GONE);
			}else{
				mViewTitleRight.setVisibility(View.VISIBLE);
			}
		}
	}
}
