/*
 * Shows the user's IM groups in one list with two sections: contacts from IMKernel first, then
 * groups. Both sections are filled from IMKernel in onCreate. After that, only the group section
 * is replaced, each time an IM_GroupChatListChanged event ends. A tap opens a chat with the group
 * or contact. A long press on a group shows a popup whose one action pushes a delete or quit event
 * for that group; the group travels on the popup's content view as its tag.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.im.IMContact;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;

public class IMGroupActivity extends PullToRefreshActivity implements AdapterView.OnItemLongClickListener,View.OnClickListener{

	/**
	 * First section of the list, holding IMContact items. It is filled only in onCreate, so
	 * group-list events never change it.
	 */
	private OrgGroupAdapter mOrgGroupAdapter;
	private GroupAdapter mAdapter;
	/**
	 * Built on the first long press and then reused for every later one; only its tag and label
	 * change per group.
	 */
	private PopupWindow mPopupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The data comes from IMKernel in memory rather than from a pull, so pull-to-refresh is
		// turned off.
		disableRefresh();
		setNoResultTextId(R.string.no_group);
		mPullToRefreshPlugin.setOnItemLongClickListener(this);
		
		Collection<IMGroup> groups = IMKernel.getInstance().getAllGroup();
		// Both adapters are assigned only in onCreateAdapter, so they must already exist by the
		// time this line runs.
		mOrgGroupAdapter.replaceAll(IMKernel.getInstance().getAllContact());
		mAdapter.replaceAll(groups);
		
		mAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
		mOrgGroupAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
		// The empty checker looks at both adapters, so the no-group text shows only when the
		// contact and group sections are both empty.
		mPullToRefreshPlugin.setAdapterEmptyChecker(new PullToRefreshPlugin.SimpleAdapterEmptyChecker(mAdapter)
														.addCheckAdapter(mOrgGroupAdapter));
		
		// Lets onEventRunEnd receive the new group collection whenever the group chat list
		// changes.
		addAndManageEventListener(EventCode.IM_GroupChatListChanged);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mAddBackButton = true;
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
		baseAttribute.mTitleTextStringId = R.string.groups;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Sections appear in the order they are added, so contacts are listed above groups.
		SectionAdapter adapter = new SectionAdapter();
		adapter.addSection(mOrgGroupAdapter = new OrgGroupAdapter());
		adapter.addSection(mAdapter = new GroupAdapter());
		return adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof IMGroup){
			IMGroup group = (IMGroup)item;
			// Groups open the chat with type 2 and contacts with type 3, each passing the item's
			// own id and name.
			ActivityType.launchChatActivity(this, 2, group.getId(), group.getName());
		}else if(item instanceof IMContact){
			IMContact contact = (IMContact)item;
			ActivityType.launchChatActivity(this, 3, contact.getId(), contact.getName());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Only groups get the popup; returning false for any other row leaves the long press
		// unhandled.
		if(item != null && item instanceof IMGroup){
			IMGroup group = (IMGroup)item;
			if(mPopupWindow == null){
				mPopupWindow = WUtils.createPopupWindow(this, R.layout.allfunction_popup, 
						SystemUtils.dipToPixel(this, 100), SystemUtils.dipToPixel(this, 52));
				mPopupWindow.getContentView().findViewById(R.id.viewAdd).setOnClickListener(this);
			}
			// The group is stored as the content view's tag so that onClick knows which group the
			// popup was opened for.
			mPopupWindow.getContentView().setTag(group);
			TextView tv = (TextView) mPopupWindow.getContentView().findViewById(R.id.tvAdd);
			// A member role of "1" for the local user labels the action as delete; any other role,
			// including null, labels it quit.
			if("1".equals(group.getMemberRole(IMKernel.getLocalUser()))){
				tv.setText(R.string.delete_group);
			}else{
				tv.setText(R.string.quit_group);
			}
			
			SystemUtils.showPopupWindowByListItem(mPopupWindow, getListView(), view);
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.viewAdd){
			// Reads the group stored by the last long press; which event is pushed depends on
			// isSelfAdmin.
			IMGroup g = (IMGroup)mPopupWindow.getContentView().getTag();
			if(g.isSelfAdmin()){
				pushEvent(EventCode.IM_DeleteGroupChat, g.getId());
			}else{
				pushEvent(EventCode.IM_QuitGroupChat, g.getId());
			}
            mPopupWindow.dismiss();
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if(eventCode == EventCode.IM_GroupChatListChanged){
			Collection<IMGroup> groups = event.findParam(Collection.class);
			// Replaces the whole group section with the collection carried by the event, leaving
			// the contact section untouched.
			mAdapter.replaceAll(groups);
		}
	}
	
	static class GroupAdapter extends SetBaseAdapter<IMGroup>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when none is recycled. The check icon is hidden at that
			// point, so reused rows keep it hidden.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adb_adapter_internal_adb);
				convertView.findViewById(R.id.ivCheck).setVisibility(View.GONE);
			}
			IMGroup group = (IMGroup)getItem(position);
			onUpdateView(convertView, group);
			return convertView;
		}
		
		protected void onUpdateView(View convertView,IMGroup group){
			ImageView iv = (ImageView) convertView.findViewById(R.id.ivAvatar);
			TextView tv = (TextView) convertView.findViewById(R.id.tvName);
			VCardProvider.getInstance().setGroupAvatar(iv, group.getId());
			tv.setText(group.getName());
		}
	}
	
	static class OrgGroupAdapter extends SetBaseAdapter<IMContact>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adb_adapter_internal_adb);
				convertView.findViewById(R.id.ivCheck).setVisibility(View.GONE);
			}
			IMContact group = (IMContact)getItem(position);
			onUpdateView(convertView, group);
			return convertView;
		}
		
		protected void onUpdateView(View convertView,IMContact group){
			ImageView iv = (ImageView) convertView.findViewById(R.id.ivAvatar);
			TextView tv = (TextView) convertView.findViewById(R.id.tvName);
			// Contacts always get the fixed discussion avatar instead of one loaded per id.
			iv.setImageResource(R.drawable.default_avatar_discuss);
			tv.setText(group.getName());
		}
	}

}
