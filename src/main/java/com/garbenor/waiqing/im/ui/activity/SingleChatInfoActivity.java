/*
 * Builds the info list for a one-to-one chat. It holds a group-creation header, a section with two
 * add-member entries (from_adb and from_org), a spacer, then a clear-record entry. Choosing either
 * add entry opens the matching picker, passing null followed by this chat's id and name. The base
 * class handles every click first.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

public class SingleChatInfoActivity extends ChatInfoActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	}

	@Override
    public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(new TextAdapter(R.string.chatinfo_create_group));
    	InfoItemAdapter infoItemAdapter = new InfoItemAdapter();
    	
    	infoItemAdapter.addItem(R.string.chatinfo_add_member_from_adb); 
    	infoItemAdapter.addItem(R.string.chatinfo_add_member_from_org);
     	
		sectionAdapter.addSection(infoItemAdapter);
		sectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		// A separate adapter keeps the clear-record entry in its own section, below the spacer.
		InfoItemAdapter infoItemAdapter1 = new InfoItemAdapter();
		infoItemAdapter1.addItem(R.string.chatinfo_clear_record);
		sectionAdapter.addSection(infoItemAdapter1);
    	return sectionAdapter;
    }

	@Override
	protected int getFromType() {
		return 1;
	}

	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem ii,View v) {
		super.onInfoItemClicked(ii, v);
		if(ii.equalTextId(R.string.chatinfo_add_member_from_adb)){
			AddGroupMemberFromAdbActivity.launch(this,
					null, mId, mName);
		}else if(ii.equalTextId(R.string.chatinfo_add_member_from_org)){
			AddGroupMemberFromOrgActivity.launch(this, 
					null, mId, mName);
		}
	}
}
