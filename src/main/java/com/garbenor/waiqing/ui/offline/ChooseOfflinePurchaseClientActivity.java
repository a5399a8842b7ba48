/*
 * Turns the inherited company list into a multi-select picker of clients for offline purchase
 * data. onCreate seeds its own intent extras before the parent sets up. onCreateAdapter stacks a
 * padded tip row above the parent's list in a SectionAdapter. OK stores the chosen companies in
 * OfflineManager and closes with RESULT_OK, and other clicks go to the parent.
 */
package com.garbenor.waiqing.ui.offline;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;

public class ChooseOfflinePurchaseClientActivity extends CompanyActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras go on the activity's own intent before super.onCreate, so they are already
		// there whenever the inherited setup reads them.
		getIntent().putExtra("offline", false);
		getIntent().putExtra("multichoose", true);
		getIntent().putExtra("view_type", 3);
		super.onCreate(savedInstanceState);
		mTextViewTitle.setText(R.string.store_choose_client);
	}
	
	@Override
	protected boolean addNearbyClientBtn() {
		return false;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		SimpleTextViewAdapter ta = new SimpleTextViewAdapter(this);
		TextView tv = ta.getTextView();
		tv.setText(getString(R.string.offline_choose_client_tip));
		tv.setBackgroundResource(com.garbenor.library.R.drawable.gen_list_withe);
		tv.setPadding(SystemUtils.dipToPixel(this, 20), 
				SystemUtils.dipToPixel(this, 14), 
				SystemUtils.dipToPixel(this, 6), 
				SystemUtils.dipToPixel(this, 14));
		sectionAdapter.addSection(ta);
		// SectionAdapter needs a BaseAdapter, so if the parent returns any other adapter type this
		// cast throws ClassCastException.
		sectionAdapter.addSection((BaseAdapter) super.onCreateAdapter());
		return sectionAdapter;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnOK){
			Collection<Company> selects = mClientManageAdapter.getFixAllSelectItem();
			// With nothing selected, OK does nothing: no result is set and the screen stays open.
			if(selects.size() > 0){
				OfflineManager.getInstance().saveChoosePurchaseClient(
						buildMultiSelectFindResult(selects));
				
				setResult(RESULT_OK);
				finish();
			}
		}else{
			super.onClick(v);
		}
	}
}
