/*
 * Builds the info list for an organization group chat as stacked sections: a spacer, a section
 * with the member entry and the group name (added only when the group is found in the contact
 * store), a second spacer, then a clear-record entry. Tapping the member entry opens the member
 * list for this group id. Every click also goes to the base class first.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.im.IMContact;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

public class OrgGroupChatInfoActivity extends ChatInfoActivity{

	/**
	 * Holds the adapter built in onCreateAdapter, which assigns a new one on each call; it is
	 * protected so subclasses can reach it.
	 */
	protected SectionAdapter mSectionAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	}

	@Override
    public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		// The spacer height is 14 dp converted to pixels for the device's screen density.
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
    	InfoItemAdapter infoItemAdapter = new InfoItemAdapter();
    	
    	IMContact group = IMKernel.getInstance().getContact(mId);
    	if(group != null){
    		infoItemAdapter = new InfoItemAdapter();
    		infoItemAdapter.addItem(R.string.chatinfo_look_member, 
    				getMemberCountShow(group), true);
    		infoItemAdapter.addItem(R.string.chatinfo_group_name, group.getName(), false);
    		mSectionAdapter.addSection(infoItemAdapter);
    	}else{
    		finish();
    	}
    	mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
    	infoItemAdapter = new InfoItemAdapter();
		infoItemAdapter.addItem(R.string.chatinfo_clear_record);
		mSectionAdapter.addSection(infoItemAdapter);
		return mSectionAdapter;
    }

    private String getMemberCountShow(IMContact group){
		return "";
	}
    
	@Override
	protected int getFromType() {
		return 2;
	}

	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem ii,View v) {
		super.onInfoItemClicked(ii, v);
		// Matched by string resource id, the same id the entry was added with in onCreateAdapter.
		if(ii.equalTextId(R.string.chatinfo_look_member)){
           SystemUtils.launchIDActivity(this, OrgGroupMemberActivity.class, mId);
		}
	}
}
