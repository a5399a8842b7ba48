/*
 * Lists the members of one organization group in a pull-to-refresh list, taking the group id from
 * the launching intent's "id" extra. Pulling down pushes a refresh event that carries that id.
 * When results replace the list, the title shows the member count, and tapping a member opens a
 * chat with that member. Rows come from a private adapter that fills avatar, name and detail text
 * through lookups keyed by member id. The load-more hook does nothing, so only pull-to-refresh
 * fills the list.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.ui.simpleimpl.AbsBaseAdapter;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.im.OrgGroupMember;
import com.garbenor.waiqing.ui.UserDetailAdapterViewValueLoader;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class OrgGroupMemberActivity extends SimplePullToRefreshActivity<OrgGroupMember>{

	private String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onPullDownToRefresh sends this id with its event; it is null if the launcher left out
		// the extra.
		mId = getIntent().getStringExtra("id");
		setNoResultTextId(R.string.no_group_memeber);
		WUtils.initBottomTabUI(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
		ba.mTitleTextStringId = R.string.group_member;
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.IM_LookOrgGroupMember, mId);
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		
	}

	@Override
	protected SetBaseAdapter<OrgGroupMember> onCreateSetAdapter() {
		return new OrgGroupMemberAdapter();
	}

	@Override
	public void onReplaceItems(Collection<OrgGroupMember> collection) {
		super.onReplaceItems(collection);
		// Example: with 12 members the title reads the group-member string, then "(12", then the
		// people string and ")".
		mTextViewTitle.setText(getString(R.string.group_member) + "(" + collection.size() + 
				getString(R.string.people) + ")");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof OrgGroupMember){
			OrgGroupMember og = (OrgGroupMember) item;
			// Opens a chat with the tapped member through ActivityType, passing type code 6 along
			// with the member's id and name.
			ActivityType.launchChatActivity(this, 6, og.getId(), og.getName());
		}
	}

	/**
	 * Row adapter in which one detail loader and one avatar manager are created per adapter and
	 * shared by every row it draws.
	 */
	private static class OrgGroupMemberAdapter extends SetBaseAdapter<OrgGroupMember>{
		
		UserDetailAdapterViewValueLoader mLoader = new UserDetailAdapterViewValueLoader();
		VCardProvider.AvatarNameManager mAvatarManager = VCardProvider.getInstance().createAvatarManager();
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MemberViewHolder mvh;
			// New rows are inflated and their holder is injected once. Recycled rows reuse the
			// holder stored in their tag.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.im_adapter_imgroup_member);
				mvh = new MemberViewHolder();
				FinalActivity.initInjectedView(mvh, convertView);
				// The row layout includes a delete button, which is hidden on every row made here
				// because this list offers no removal.
				mvh.mViewDelete.setVisibility(View.GONE);
				convertView.setTag(mvh);
			}else{
				mvh = (MemberViewHolder) convertView.getTag();
			}
			
			OrgGroupMember og = (OrgGroupMember) getItem(position);
			// Every field is rebound on each call, so a recycled row shows the current member
			// rather than the one it last held.
			mLoader.bindView(mvh.mTextViewDetail, og.getId());
			mAvatarManager.setAvatar(mvh.mImageViewAvatar, og.getId(), 1);
			mAvatarManager.setName(mvh.mTextViewName, og.getId(), og.getName(), 1);
			return convertView;
		}
	}

	/**
	 * The fields are filled by FinalActivity.initInjectedView from the ViewInject ids found in the
	 * row layout.
	 */
	protected static class MemberViewHolder extends AbsBaseAdapter.ViewHolder{
		@ViewInject(id=R.id.ivAvatar)
		public ImageView mImageViewAvatar;
		@ViewInject(id=R.id.tvName)
		public TextView mTextViewName;
		@ViewInject(id=R.id.tvDetail)
		public TextView mTextViewDetail;
		@ViewInject(id=R.id.btnDelete)
		public View mViewDelete;
	}
}
