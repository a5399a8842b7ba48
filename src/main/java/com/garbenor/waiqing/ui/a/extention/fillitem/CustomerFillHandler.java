/*
 * Tags the launch intent of an info item with a view type and blocks the launch in offline mode
 * when the client list data has not been downloaded, showing a dialog instead.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.content.Intent;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class CustomerFillHandler extends ActivityPlugin<FillActivity>
		implements FillActivity.LaunchActivityInfoItemIntercepter{

	/**
	 * Default view type, replaced through the chainable setViewType.
	 */
	private int mViewType = 3;
	
	public CustomerFillHandler setViewType(int viewType){
		mViewType = viewType;
		return this;
	}
	
	@Override
	public boolean onInterceptLaunchActivityInfoItem(Intent i,
			FillActivity.InfoItemLaunchInfo li, InfoItemAdapter.InfoItem ii) {
		// The extra is added before the offline check, so it is set even when the launch is
		// blocked.
		i.putExtra("view_type", mViewType);
		if(WUtils.isOfflineMode(mActivity) && !OfflineManager.getInstance().isOfflineDataDownloaded(
				"/offline/downclient")){
			WUtils.showNoDownloadDialog(mActivity, WUtils.getString(R.string.offline_clientlist_data), false);
			// Returning true tells the activity the launch was handled here.
			return true;
		}
		return false;
	}

}
