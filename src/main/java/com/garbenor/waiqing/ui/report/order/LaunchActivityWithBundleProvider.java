/*
 * Tapping a clickable info item opens a fixed activity for a result. It passes the item's current
 * find result as "data" and the item name as "id", and uses the item's request code.
 */
package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

public class LaunchActivityWithBundleProvider implements FillActivity.InfoItemLaunchProvider{

	Bundle mBundle;
	protected Class<? extends Activity> mClazz;
	
	public LaunchActivityWithBundleProvider(Class<? extends Activity> clazz,Bundle bundle){
		mClazz = clazz;
		mBundle = bundle;
	}
	
	@Override
	public void onLaunch(FillActivity.InfoItemLaunchInfo launchInfo,InfoItemAdapter.InfoItem infoItem, View v,FillActivity activity) {
		if(infoItem.canClick()){
			// The bundle is created once and then reused, so each tap overwrites the same two
			// keys.
			if(mBundle == null){
				mBundle = new Bundle();
			}
			mBundle.putSerializable("data", launchInfo.mFindResult);
			mBundle.putString("id", String.valueOf(infoItem.mName));
			SystemUtils.launchActivityForResult(activity, mClazz, mBundle, launchInfo.mRequestCode);
		}
		
	}

	@Override
	public FindActivity.FindResult onBuildFindResult(String value) {
		// This provider never builds a find result from a raw value.
		return null;
	}

}
