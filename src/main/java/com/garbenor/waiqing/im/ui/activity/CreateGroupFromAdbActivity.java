/*
 * Shows the address-book contact picker as the first page embedded in CreateGroupTabActivity. It
 * hides its own search and choose bars, adds a cancel button, and puts an entry row at the top
 * that opens the organisation picker. It keeps no selection itself. Toggling a contact adds or
 * removes it in the parent's shared selection, and each check icon is drawn by asking the parent
 * whether that id is chosen. The parent calls invalidateList when the selection changes somewhere
 * else.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.addressbooks.InternalAddressBooksActivity;
import com.garbenor.waiqing_dichan.R;

public class CreateGroupFromAdbActivity extends AddGroupMemberFromAdbActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.viewSearchBar).setVisibility(View.GONE);
		addTextButtonInTitleRight(R.string.cancel);
		// The cast requires this activity to run as a child of CreateGroupTabActivity, which
		// starts it through its local activity manager.
		mParent = (CreateGroupTabActivity) getParent();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.launch_groupchat;
	}
	
	private CreateGroupTabActivity mParent;

	@Override
	protected void onInitChooseBar() {
		findViewById(R.id.viewChoose).setVisibility(View.GONE);
	}
	
	@Override
	protected void onAddSection(SectionAdapter sectionAdapter) {
		InternalAddressBooksActivity.PluginAdapter pa = new InternalAddressBooksActivity.PluginAdapter();
		pa.mShowArrow = true;
		// A single plugin row, id 0, is added. onPluginClicked does not look at which plugin was
		// tapped, so tapping it always opens the org page.
		pa.addItem(new InternalAddressBooksActivity.Plugin(0, getString(R.string.launch_groupchat_choose_from_org)));
		sectionAdapter.addSection(pa);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// Calling finish on an embedded child goes through the parent's finishFromChild. With no
		// org page open, that falls back to the default and closes the whole group.
		finish();
	}
	
	@Override
	protected SetBaseAdapter<InternalAddressBooksActivity.Adb> onCreateSetAdapter() {
		return new ChooseAdbAdapter();
	}
	
	private class ChooseAdbAdapter extends InternalAddressBooksActivity.AdbAdapter{
		
		@Override
		protected void updateView(InternalAddressBooksActivity.ViewHolder holder, InternalAddressBooksActivity.Adb adb) {
			super.updateView(holder, adb);
			// The check icon is always shown in this picker; only its image changes between the
			// selected and plain versions.
			holder.mImageViewCheck.setVisibility(View.VISIBLE);
			if(mParent.isChoosed(adb.getId())){
				holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_s);
			}else{
				holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check);
			}
		}
	}

	@Override
	protected void onPluginClicked(InternalAddressBooksActivity.Plugin p) {
		mParent.startOrgActivity();
	}

	@Override
	protected void onAdbClicked(InternalAddressBooksActivity.Adb adb) {
		// Toggles against the parent's shared map, so a member already picked on the org page
		// shows as checked here and is removed on tap.
		if(mParent.isChoosed(adb.getId())){
			removeChooseItem(adb);
		}else{
			addChooseItem(adb);
		}
	}

	@Override
	protected void addChooseItem(InternalAddressBooksActivity.Adb adb) {
		mParent.addChooseItem(adb);
		// The redraw makes the list re-read the check state from the parent.
		invalidateViews();
	}

	@Override
	protected void removeChooseItem(InternalAddressBooksActivity.Adb adb) {
		mParent.removeChooseItem(adb);
		invalidateViews();
	}

	/**
	 * Public entry point that lets the parent redraw this list after it removes a member from the
	 * chip bar or closes the org page.
	 */
	public void invalidateList(){
		invalidateViews();
	}
}
