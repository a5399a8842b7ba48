/*
 * Customizes the shared group member list with its own layout, no back button and the bottom tab
 * bar. Its adapter keeps the base row binding and then fills each row's detail text by member id
 * through one loader shared by all rows.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.content.Context;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.im.IMContact;
import com.garbenor.im.ui.simpleimpl.GroupMemberActivity;
import com.garbenor.waiqing.ui.UserDetailAdapterViewValueLoader;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class WQGroupMemberActivity extends GroupMemberActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WUtils.initBottomTabUI(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.im_activity_groupmember;
		ba.mAddBackButton = false;
	}

	@Override
	protected GroupMemberActivity.GroupMemberAdapter onCreateMemberAdapter() {
		return new WQGroupMemberAdapter(this);
	}

	private static class WQGroupMemberAdapter extends GroupMemberAdapter{

		UserDetailAdapterViewValueLoader mLoader = new UserDetailAdapterViewValueLoader();
		
		public WQGroupMemberAdapter(Context context) {
			super(context);
		}
		
		@Override
		protected void onUpdateView(MemberViewHolder viewHolder, IMContact item,
				int position) {
			// The base binding runs first, so the detail bound here replaces anything the base put
			// in that text view.
			super.onUpdateView(viewHolder, item, position);
			mLoader.bindView(viewHolder.mTextViewDetail, item.getId());
		}
	}
}
