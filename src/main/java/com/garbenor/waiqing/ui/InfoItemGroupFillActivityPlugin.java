/*
 * FillActivity plugin for the fill-item build hook and the HTTP value hook. The build hook makes
 * no change, the value hook always returns false, and onCreateInfoItemGroupStart only reads the
 * elapsed clock into a local.
 */
package com.garbenor.waiqing.ui;

import android.os.SystemClock;

import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

import java.util.HashMap;

public class InfoItemGroupFillActivityPlugin implements FillActivity.FillItemBuildIntercpeterPlugin,
												FillActivity.FillFindResultToHttpValueProviderIntercepterPlugin{

	@Override
	public void onInterceptFillItemBuild(FillActivity.FillItemBuilder builder,
			InfoItemAdapter.InfoItem infoItem) {
		
	}

	@Override
	public boolean onInterceptBuildHttpValue(String key,
			FillActivity.FillFindResultToHttpValueProvider provider,
			FindActivity.FindResult fr,
			HashMap<String, String> param) {
		return false;
	}

	public void onCreateInfoItemGroupStart(){
		String leng = String.valueOf(SystemClock.elapsedRealtime());
	}
}
