/*
 * Runs the organisation-tree picker as the second page inside CreateGroupTabActivity, in
 * multi-select mode with image chips. Like the address-book page, it keeps no selection of its
 * own: adding, removing and checked-state queries all go to the parent's shared map. The local
 * user is shown as disabled and is also refused by the add and remove overrides.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_dichan.R;

public class CreateGroupFromOrgActivity extends OrgActivity{

	private CreateGroupTabActivity mParent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParent = (CreateGroupTabActivity) getParent();
		// The local choose bar is hidden because the parent's horizontal bar shows the selection
		// for both pages.
		findViewById(R.id.viewChoose).setVisibility(View.GONE);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.launch_groupchat;
		ba.mAddBackButton = true;
	}
	
	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		return new InternalAdapter(); 
	}
	
	// The local user cannot be chosen as a group member
	private class InternalAdapter extends BaseUserMultiLevelActivity.MultiLevelSelectAdapter{
		@Override
		public boolean isDisable(BaseUser bu) {
			return IMKernel.isLocalUser(bu.getId());
		}
	}
	
	@Override
	protected boolean isMultiSelect() {
		return true;
	}
	
	@Override
	public boolean isChooseBarImageMode() {
		return true;
	}

	@Override
	protected void addChooseItem(BaseUser user) {
		// This repeats the isDisable rule, so the local user cannot enter the shared selection
		// even if an add call reaches this method.
		if(!IMKernel.isLocalUser(user.getId())){
			mParent.addChooseItem(user);
			invalidateListViews();
		}
	}

	@Override
	protected void removeChooseItem(BaseUser user) {
		if(!IMKernel.isLocalUser(user.getId())){
			mParent.removeChooseItem(user);
			invalidateListViews();
		}
	}

	@Override
	protected boolean isChooseItem(BaseUser user) {
		// The checked state comes from the parent's map, so picks made on the address-book page
		// appear here too.
		return mParent.isChoosed(user.getId());
	}
}
