/*
 * Shows the settings screen for one group chat: add-member entries, member count, group name,
 * clear record, and a quit or delete button. The section adapter is kept in a field so that
 * member-list and name-change events can update their rows in place. The activity finishes
 * whenever the group can no longer be found. The bottom button asks for confirmation, then pushes
 * a delete event if the user is an admin of the group, or a quit event otherwise.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class GroupChatInfoActivity extends ChatInfoActivity implements View.OnClickListener{

	@ViewInject(id=R.id.btn)
	View mViewBtn;
	
	private SectionAdapter mSectionAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These two events are handled in onEventRunEnd.
		addAndManageEventListener(EventCode.IM_GroupChatListChanged);
		addAndManageEventListener(EventCode.IM_ChangeGroupChatName);
		
		mViewBtn.setOnClickListener(this);
	}
	
	@Override
	protected int getFromType() {
		// 2 is the group-chat type, the same value used when forwarding to a group.
		return 2;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		// The adapter is stored before the group lookup. If the group is missing, finish() is
		// called but the adapter is still returned, holding only the add-member part.
		mSectionAdapter = sectionAdapter;
		sectionAdapter.addSection(new TextAdapter(R.string.chatinfo_add_member));
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		infoAdapter.addItem(R.string.chatinfo_add_member_from_adb);
		infoAdapter.addItem(R.string.chatinfo_add_member_from_org);
		sectionAdapter.addSection(infoAdapter);
		sectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		IMGroup group = IMKernel.getInstance().getGroup(mId);
		if(group == null){
			finish();
		}else{
			infoAdapter = new InfoItemAdapter();
			// The member-count row shows the count followed by the R.string.ren suffix; for
			// example, 5 members gives "5" plus that suffix.
			infoAdapter.addItem(R.string.chatinfo_look_member, 
					getMemberCountShow(group.getMemberCount()),
					true);
			infoAdapter.addItem(R.string.chatinfo_group_name, 
					group.getName(),
					true);
			sectionAdapter.addSection(infoAdapter);
			sectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
			
			infoAdapter = new InfoItemAdapter();
			infoAdapter.addItem(R.string.chatinfo_clear_record);
			sectionAdapter.addSection(infoAdapter);
			sectionAdapter.addSection(new BtnAdapter(this,group));
		}
		return sectionAdapter;
	}
	
	private String getMemberCountShow(int count){
		return count+getString(R.string.ren);
	}

	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		// Rows are matched by their text resource id. The group-name row passes its current info
		// value on to the editing screen.
		if(item.equalTextId(R.string.chatinfo_add_member_from_adb)){
			AddGroupMemberFromAdbActivity.launch(this,mId ,"","");
		}else if(item.equalTextId(R.string.chatinfo_add_member_from_org)){
			AddGroupMemberFromOrgActivity.launch(this, mId ,"","");
		}else if(item.equalTextId(R.string.chatinfo_look_member)){
			SystemUtils.launchIDActivity(this, WQGroupMemberActivity.class, mId);
		}else if(item.equalTextId(R.string.chatinfo_group_name)){
			SystemUtils.launchIDAndNameActivity(this, EditGroupNameActivity.class, mId, String.valueOf(item.mInfo));
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.IM_GroupChatListChanged){
			// The member list changed, so the group is fetched again and only the member-count row
			// is refreshed.
			IMGroup group = IMKernel.getInstance().getGroup(mId);
			if(group == null){
				finish();
			}else{
				InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.chatinfo_look_member, 
						getMemberCountShow(group.getMemberCount()));
			}
		}else if(code == EventCode.IM_ChangeGroupChatName){
			// The parameters are the group id at index 0 and the new name at index 1. The name row
			// changes only on success and only for this chat's id.
			if(event.isSuccess()){
				String id = (String) event.getParamAtIndex(0);
				if(mId.equals(id)){
					String name = (String) event.getParamAtIndex(1);
					InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.chatinfo_group_name, name);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn:{
			// The group is fetched again on each click. Its admin flag picks both the dialog
			// message and, after a positive answer, the event that is pushed.
			final IMGroup group = IMKernel.getInstance().getGroup(mId);
			if(group == null){
				finish();
			}else{
				showYesNoDialog(group.isSelfAdmin()?
					R.string.chatinfo_dialog_delete_group_msg
					:R.string.chatinfo_dialog_quit_group_msg, 
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							if(group.isSelfAdmin()){
								pushEvent(EventCode.IM_DeleteGroupChat, mId);
							}else{
								pushEvent(EventCode.IM_QuitGroupChat, mId);
							}
						}
					}
				});
			}}break;
		}
	}

	/**
	 * Inflates a single button view once in the constructor and returns it for every position,
	 * ignoring convertView. Its label reflects the admin state when the adapter is built.
	 */
	private static class BtnAdapter extends HideableAdapter{

		View mConvertView;
		
		public BtnAdapter(Context context,IMGroup group) {
			View v = SystemUtils.inflate(context, R.layout.adapter_user_detail_btn);
			TextView tv = (TextView) v.findViewById(R.id.tv);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if(group.isSelfAdmin()){
				tv.setText(R.string.chatinfo_delete_group);
			}else{
				tv.setText(R.string.chatinfo_quit_group);
			}
			// Injects the @ViewInject fields of the context from this inflated view. With the
			// activity as context, a field such as mViewBtn (R.id.btn) can be bound to a view
			// inside this layout.
			FinalActivity.initInjectedView(context, v);
			mConvertView = v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
	}
	
}
