/*
 * Adapts a perspective list screen for offline data. It adds an All upload tab button, chooses the
 * empty-list text, fills an empty title with the function name and answers false to the draft
 * check. A click on any tab button with the upload icon requests upload of all stored data for the
 * screen's parent function.
 */
package com.garbenor.waiqing.ui.offline;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.TabButtonClickActivityPlugin;
import com.garbenor.waiqing_dichan.R;

public class OfflinePerspectiveActivityPlugin extends ActivityPlugin<PerspectiveActivity<?>>
	implements TabButtonClickActivityPlugin,PerspectiveActivity.OnDraftPerspectiveActivityPlugin{
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TabButtonAdapter tba = mActivity.getTabButtonAdapter();
		if(tba != null){
			// Screens launched with a "patrol" extra get no All upload button.
			if(!mActivity.getIntent().hasExtra("patrol")){
				tba.addItem(R.string.all_upload, R.drawable.tab_btn_upload);
			}
		}
		if (mActivity instanceof OfflineStorePlanActivity ){
			mActivity.setNoResultTextId(R.string.store_plan_mine_no_result);
		}else{
			mActivity.setNoResultTextId(R.string.offline_no_data);
		}
		// The function name is only a fallback, used when the title is shown and still empty.
		if (mActivity.getBaseScreen().getBaseAttribute().mHasTitle){
			TextView tvTitle =mActivity.getBaseScreen().getTextViewTitle();
			if (tvTitle!=null && TextUtils.isEmpty(tvTitle.getText())){
				String funName=FunUtils.getFunName(mActivity);
				if(!TextUtils.isEmpty(funName)){
					tvTitle.setText(funName);
				}
			}
		}
	}
	
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter,
			TabButtonAdapter.TabButtonInfo tbi) {
		// The button is recognised by its icon rather than by its id.
		if(tbi.mIcon == R.drawable.tab_btn_upload){
			OfflineManager.getInstance().requestUploadData(mActivity.getParentFunId());
			return true;
		}
		return false;
	}

	@Override
	public boolean onCheckUseDraft() {
		return false;
	}
}
