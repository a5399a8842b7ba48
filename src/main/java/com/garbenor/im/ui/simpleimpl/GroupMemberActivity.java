package com.garbenor.im.ui.simpleimpl;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.im.IMContact;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.library.R;

/**
 * The members of the group "id" (extra); a click on another member opens a chat with them.
 */
public class GroupMemberActivity extends PullToRefreshActivity {

	protected String				mId;
	protected GroupMemberAdapter	mMemberAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mId = getIntent().getStringExtra("id");
		setIsCreateRefresh(false);
		super.onCreate(savedInstanceState);
		disableRefresh();
		addAndManageEventListener(EventCode.IM_GroupChatListChanged);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.im_activity_groupmember;
		ba.mTitleTextStringId = R.string.group_member;
		ba.mAddBackButton = true;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mMemberAdapter = onCreateMemberAdapter();
		updateMembers();
		return mMemberAdapter;
	}

	protected GroupMemberAdapter onCreateMemberAdapter() {
		return new GroupMemberAdapter(this);
	}

	protected void updateMembers() {
		IMGroup group = IMKernel.getInstance().getGroup(mId);
		if (group == null) {
			mMemberAdapter.clear();
		} else {
			mMemberAdapter.replaceAll(group.getMembers());
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.getEventCode() == EventCode.IM_GroupChatListChanged && mMemberAdapter != null) {
			updateMembers();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if (item instanceof IMContact) {
			IMContact c = (IMContact) item;
			if (!IMKernel.isLocalUser(c.getId())) {
				ActivityType.launchChatActivity(this, XMessage.FROMTYPE_SINGLE, c.getId(), c.getName());
			}
		}
	}

	/**
	 * Rows of members: avatar and name (and a detail line left to subclasses).
	 */
	public static class GroupMemberAdapter extends AbsBaseAdapter<IMContact, MemberViewHolder> {

		protected final VCardProvider.AvatarNameManager mAvatarNameManager = VCardProvider.getInstance().createAvatarManager();

		public GroupMemberAdapter(Context context) {
			super(context, R.layout.im_adapter_imgroup_member);
		}

		@Override
		protected MemberViewHolder onCreateViewHolder() {
			return new MemberViewHolder();
		}

		@Override
		protected void onSetViewHolder(MemberViewHolder viewHolder, View convertView) {
			super.onSetViewHolder(viewHolder, convertView);
			viewHolder.mImageViewAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			viewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
			viewHolder.mTextViewDetail = (TextView) convertView.findViewById(R.id.tvDetail);
			viewHolder.mViewDelete = convertView.findViewById(R.id.btnDelete);
			if (viewHolder.mViewDelete != null) {
				viewHolder.mViewDelete.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onUpdateView(MemberViewHolder viewHolder, IMContact item, int position) {
			mAvatarNameManager.setAvatar(viewHolder.mImageViewAvatar, item.getId(), VCardProvider.AVATARTYPE_USER);
			mAvatarNameManager.setName(viewHolder.mTextViewName, item.getId(), item.getName(),
					VCardProvider.AVATARTYPE_USER);
		}
	}

	public static class MemberViewHolder extends AbsBaseAdapter.ViewHolder {
		public ImageView	mImageViewAvatar;
		public TextView		mTextViewName;
		public TextView		mTextViewDetail;
		public View			mViewDelete;
	}
}
