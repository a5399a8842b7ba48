/*
 * Lets the user pick people from the organisation tree, either to add to an existing group chat or
 * to create a new one. Tapping a department goes to the base class's handling, while tapping a
 * person toggles them in the selection. Existing members are disabled and can never be chosen, and
 * the preselected person cannot be removed. OK and the result of the create event are handled the
 * same way as on the address-book picking screen.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.addressbooks.InternalAddressBooksActivity;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;

public class AddGroupMemberFromOrgActivity extends OrgActivity{
	
	private IMGroup mIMGroup;
	private String mGroupId;
	private String mDefId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mGroupId = getIntent().getStringExtra("id");
		if (!TextUtils.isEmpty(mGroupId)) {
			// Stays null when no group id was passed, and every membership check is then skipped.
			mIMGroup = IMKernel.getInstance().getGroup(mGroupId);
		}
		String defId = getIntent().getStringExtra("def_id");
		String defName = getIntent().getStringExtra("def_name");
		if(!TextUtils.isEmpty(defId)){
			// This goes through the addChooseItem override below, so a preselected person who is
			// already a member is not added.
			addChooseItem(new InternalAddressBooksActivity.Adb(defId, defName));
			mDefId = defId;
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mTitleText = null;
		ba.mTitleTextStringId = R.string.chatinfo_add_member;
		ba.mAddBackButton = true;
	}
	
	/**
	 * A null groupId means a new group will be created. def_id and def_name are always put, even
	 * when they are null.
	 */
	public static void launch(Activity activity,String groupId,String defId,String defName){
		Intent i = new Intent(activity, AddGroupMemberFromOrgActivity.class);
		if(groupId != null){
			i.putExtra("id", groupId);
		}
		i.putExtra("def_id", defId);
		i.putExtra("def_name", defName);
		activity.startActivity(i);
	}
	
	@Override
	protected boolean isMultiSelect() {
		return true;
	}
	
	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		return new AddContactAdapter();
	}
	
	@Override
	protected void onItemClicked(BaseUserActivity.BaseUserAdapter adapter, BaseUser user) {
		if(user.isDept()){
			super.onItemClicked(adapter, user);
		}else{
			toggleChooseItem(user);
		}
	}
	
	@Override
	protected void addChooseItem(BaseUser user) {
		// Existing group members are never added to the selection.
		if(mIMGroup == null || !mIMGroup.hasMember(user.getId())){
			super.addChooseItem(user);
		}
	}
	
	@Override
	protected void removeChooseItem(BaseUser user) {
		// The preselected person cannot be deselected.
		if(!user.getId().equals(mDefId)){
			super.removeChooseItem(user);
		}
	}
	
	@Override
	protected void onOKBtnClick(View v) {
		// Sends the chosen ids with the add-member event when a group id exists. Otherwise it
		// pushes the create event with an empty string first and the chosen users second.
		if(!TextUtils.isEmpty(mGroupId)){
			Collection<String> ids = new ArrayList<String>();
			for(BaseUser adb : getChooseItems()){
				ids.add(adb.getId());
			}
			pushEventSuccessFinish(EventCode.IM_AddGroupChatMember,R.string.toast_add_success, mGroupId,ids);
		}else{
			pushEvent(EventCode.IM_CreateGroupChat, "", getChooseItems());
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int code = event.getEventCode();
		if(code == EventCode.IM_CreateGroupChat){
			if(event.isSuccess()){
				String id = event.findReturnParam(String.class);
				// Parameter 0 is the empty string that onOKBtnClick pushed first.
				String name = (String) event.getParamAtIndex(0);
				// 2 opens a group chat
				ActivityType.launchChatActivity(this, 2, id, name);
				finish();
			}
		}
	}
	
	private class AddContactAdapter extends BaseUserMultiLevelActivity.MultiLevelSelectAdapter {

		@Override
		public boolean isDisable(BaseUser bu) {
			// Rows for people already in the group are disabled. With no group, nobody is
			// disabled.
			return mIMGroup != null && mIMGroup.hasMember(bu.getId());
		}
	}
}
