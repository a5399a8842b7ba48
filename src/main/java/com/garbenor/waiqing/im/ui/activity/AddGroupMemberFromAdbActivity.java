/*
 * Lets the user pick internal address-book contacts, either to add to an existing group chat or to
 * create a new one. Each pick is kept in two places, the horizontal choose bar and the
 * address-book adapter's selected set. addChooseItem and removeChooseItem keep the two in step and
 * show the count on the OK button. Existing group members cannot be added, and the preselected
 * contact cannot be removed. OK pushes an add-member event when a group id was passed, or a
 * create-group event otherwise. A successful create opens the new group chat and closes this
 * screen.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.adapter.AnimatableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.anim.HorizontalAnimationAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.addressbooks.InternalAddressBooksActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collection;

public class AddGroupMemberFromAdbActivity extends InternalAddressBooksActivity
		implements AdapterView.OnItemClickListener,TextWatcher{
	
	private BaseUserMultiLevelActivity.ChooseItemAdapter mChooseItemAdapter;
	private EditText mEditText;
	private TextView mBtnOK;
	
	/**
	 * The id of the preselected contact, which removeChooseItem refuses to remove.
	 */
	private String mDefId;
	private String mGroupId;
	/**
	 * Stays null when no group id was passed, that is, when a new group is being created.
	 * Membership checks are then skipped.
	 */
	private IMGroup mIMGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBtnAdapter.setIsShow(false);
		
		mGroupId = getIntent().getStringExtra("id");
		if(!TextUtils.isEmpty(mGroupId)){
			mIMGroup = IMKernel.getInstance().getGroup(mGroupId);
		}
		mEditText = (EditText) findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);
		
		WUtils.hideView(this, R.id.btnBack);
		
		// Must run before addChooseItem below, because it creates mChooseItemAdapter and mBtnOK,
		// which addChooseItem uses.
		onInitChooseBar();
		
		String defId = getIntent().getStringExtra("def_id");
		String defName = getIntent().getStringExtra("def_name");
		// An empty or absent def_id means no contact is preselected.
		if(!TextUtils.isEmpty(defId)){
			addChooseItem(new Adb(defId, defName));
			mDefId = defId;
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mActivityLayoutId = R.layout.adb_activity_internal_choose;
		ba.mTitleTextStringId = R.string.chatinfo_add_member;
		ba.mAddBackButton = true;
	}
	
	/**
	 * A null groupId means a new group will be created. def_id and def_name are always put, even
	 * when they are null.
	 */
	public static void launch(Activity activity,String groupId,String defId,String defName){
		Intent i = new Intent(activity, AddGroupMemberFromAdbActivity.class);
		if(groupId != null){
			i.putExtra("id", groupId);
		}
		i.putExtra("def_id", defId);
		i.putExtra("def_name", defName);
		activity.startActivity(i);
	}
	
	protected void onInitChooseBar() {
		HListView lv = (HListView) findViewById(R.id.lvChoose);
		
		lv.setDivider(null);
	    lv.setSelector(new ColorDrawable(Color.TRANSPARENT));  
	    lv.setCacheColorHint(0);
		lv.setOnItemClickListener(this);
		
		mChooseItemAdapter = new BaseUserMultiLevelActivity.ChooseItemAdapter();
		// The choose adapter is wrapped so that items animate horizontally, and the wrapper is
		// also told about the main list view.
		AnimatableAdapter animatableAdapter = new HorizontalAnimationAdapter(mChooseItemAdapter);
		mChooseItemAdapter.setAnimatableAdapter(animatableAdapter);
		animatableAdapter.setAbsListView(getListView());
		lv.setAdapter(animatableAdapter);
		
		mBtnOK = (TextView) findViewById(R.id.btnOK);
		mBtnOK.setOnClickListener(this);
	}
	
	@Override
	protected void onAddSection(SectionAdapter sectionAdapter) {

	}
	
	@Override
	protected SetBaseAdapter<Adb> onCreateSetAdapter() {
		ChooseAdbAdapter adapter = new ChooseAdbAdapter();
		// Multi-select mode lets isSelected and the selected set track many contacts at once.
		adapter.setMultiSelectMode();
		return adapter;
	}
	
	@Override
	protected void onAdbClicked(Adb adb) {
		// A tap toggles the contact, so selecting it twice removes it.
		if(mAdbAdapter.isSelected(adb)){
			removeChooseItem(adb);
		}else{
			addChooseItem(adb);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap on an entry in the choose bar removes that contact, unless it is the preselected
		// one.
		Object object = parent.getItemAtPosition(position);
		if(object == null){
			return;
		}
		
		if(object instanceof Adb){
			Adb adb = (Adb)object;
			removeChooseItem(adb);
		}
	}
	
	private class ChooseAdbAdapter extends AdbAdapter{
		
		@Override
		protected void updateView(ViewHolder holder, Adb adb) {
			super.updateView(holder, adb);
			holder.mImageViewCheck.setVisibility(View.VISIBLE);
			if(isSelected(adb)){
				holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_s);
			}else{
				holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check);
			}
			// A contact who is already a member gets the disabled check icon, which overrides the
			// selected or unselected icon set above.
			if(mIMGroup != null && mIMGroup.hasMember(adb.getId())){
				holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_d);
			}
		}
	}
	
	protected void addChooseItem(Adb adb){
		// Existing members never enter the selection. The label shows the selected count, for
		// example three picks give the OK text followed by "(3)".
		if(mIMGroup == null || !mIMGroup.hasMember(adb.getId())){
			mChooseItemAdapter.addItem(adb);
			mAdbAdapter.addSelectItem(adb);
			mBtnOK.setEnabled(true);
			mBtnOK.setText(getString(R.string.ok)+"("+mAdbAdapter.getAllSelectItem().size()+")");
		}
	}
	protected void removeChooseItem(Adb adb){
		// The preselected contact stays chosen. When the count falls to 0, OK is disabled.
		if(!adb.getId().equals(mDefId)){
			mChooseItemAdapter.removeItem(adb);
			mAdbAdapter.removeSelectItem(adb);
			int count = mAdbAdapter.getAllSelectItem().size();
			if(count <= 0){
				mBtnOK.setEnabled(false);
			}
			mBtnOK.setText(getString(R.string.ok)+"("+count+")");
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnOK){
			Collection<Adb> users = mAdbAdapter.getAllSelectItem();
			// With a group id, the selected contacts' ids go out with the add-member event and a
			// success toast. Otherwise a create event is pushed with an empty string first and the
			// selected contacts second.
			if(!TextUtils.isEmpty(mGroupId)){
				Collection<String> ids = new ArrayList<String>();
				for(Adb adb : users){
					ids.add(adb.getId());
				}
				pushEventSuccessFinish(EventCode.IM_AddGroupChatMember,R.string.toast_add_success, mGroupId,ids);
			}else{
				pushEvent(EventCode.IM_CreateGroupChat, "", users);
			}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int code = event.getEventCode();
		if(code == EventCode.IM_CreateGroupChat){
			if(event.isSuccess()){
				// The new group's id comes from the event's return value. Parameter 0 is the first
				// value pushed with the event, which is the empty string from onClick.
				String id = event.findReturnParam(String.class);
				String name = (String) event.getParamAtIndex(0);
				// 2 opens a group chat
				ActivityType.launchChatActivity(this, 2, id, name);
				finish();
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The filter is reapplied with the trimmed search text on every edit.
		mLetterSortAdapter.setFilterKey(SystemUtils.getTrimText(mEditText));
	}
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
}
