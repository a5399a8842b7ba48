/*
 * Adds offline Delete, Save and Upload tab buttons to a fill form and handles their clicks.
 * onPostCreate builds the button bar from the form's state. onTabButtonClicked recognises each
 * button by an id made of the "offline-" prefix plus the localized label, so both methods must
 * build those ids the same way. Save and upload must first pass checkReportNumber, and delete asks
 * for confirmation before it removes the stored upload data through OfflineManager.
 */
package com.garbenor.waiqing.ui.offline;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter.TabButtonInfo;
import com.garbenor.waiqing.ui.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class OfflineFillActivityPlugin extends ActivityPlugin<FillActivity> 
	implements TabButtonClickActivityPlugin{
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TabButtonAdapter tba = mActivity.getTabButtonAdapter();
		if(tba != null){
			// The bar is cleared before the back item is added, so buttons added earlier are
			// replaced rather than duplicated.
			tba.clear();
			tba.addBackItem();
			// Editing existing offline data gets Delete, Save and, outside patrol launches,
			// Upload; a new entry gets only Save.
			if(mActivity.isModify()){
				tba.addItem(new TabButtonInfo("offline-"+WUtils.getString(R.string.delete), WUtils.getString(R.string.delete), R.drawable.tab_btn_del));
				tba.addItem(new TabButtonInfo(mActivity.addCheckInfoItemEmptyTabBtnTextId("offline-"+WUtils.getString(R.string.save)), WUtils.getString(R.string.save), R.drawable.tab_btn_done));
				if(!mActivity.getIntent().hasExtra("patrol")){
					tba.addItem(new TabButtonInfo(mActivity.addCheckInfoItemEmptyTabBtnTextId("offline-"+WUtils.getString(R.string.upload)), WUtils.getString(R.string.upload), R.drawable.tab_btn_upload));
				}
			}else{
				tba.addItem(new TabButtonInfo(mActivity.addCheckInfoItemEmptyTabBtnTextId("offline-"+WUtils.getString(R.string.save)), WUtils.getString(R.string.save), R.drawable.tab_btn_done));
			}
		}
	}

    @Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter,
			TabButtonInfo tbi) {
		// Upload is handled only when editing. For a new entry, or when the number check fails,
		// the click falls through to return false.
		if(tbi.getId().equals("offline-"+WUtils.getString(R.string.upload))){
			if(checkReportNumber()){
				if(mActivity.isModify()){
					mActivity.saveOfflineUploadData();
					OfflineManager.getInstance().requestUploadData(mActivity.getParentFunId(), mActivity.getOfflineDataId());
					mActivity.finish();
					return true;
				}
			}
		}else if(tbi.getId().equals("offline-"+WUtils.getString(R.string.save))){
			if(checkReportNumber()){
				if(mActivity.isModify()){
					// The dialog is only shown here. The result, the saved data and the draft
					// deletion below all happen at once, before the user taps the dialog.
					WUtils.showSaveOfflineSuccessDialog(mActivity, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.finish();
						}
					});
				}else{
					WUtils.showSaveOfflineSuccessDialog(mActivity, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.onOfflineSaveSuccessDialogBtnClicked();
						}
					});
				}
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.saveOfflineUploadData();
				mActivity.deleteDraft();
				return true;
			}
		}else if(tbi.getId().equals("offline-"+WUtils.getString(R.string.delete))){
			// Returns true as soon as the dialog is shown; the data is deleted and the screen
			// closed only on the positive button.
			mActivity.showYesNoDialog(R.string.yes, R.string.no, R.string.dialog_delete_msg, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						OfflineManager.getInstance().deleteUploadData(mActivity.getParentFunId(), mActivity.getOfflineDataId(), mActivity.generateOfflineTag());
						mActivity.finish();
					}
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Only report forms have a number check; every other form passes.
	 */
	public boolean checkReportNumber(){
		if (mActivity instanceof ReportFillActivity){
			return ((ReportFillActivity)mActivity).checkNumberOk();
		}else{
			return true;
		}		
	}

}
