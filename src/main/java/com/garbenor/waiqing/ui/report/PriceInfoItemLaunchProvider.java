/*
 * Opens the decimal number editor for a price item and turns a typed price into a find result
 * whose id and display text are the same formatted value.
 */
package com.garbenor.waiqing.ui.report;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditNumberDecimalActivity;
import com.garbenor.waiqing.utils.WUtils;

public class PriceInfoItemLaunchProvider implements FillActivity.InfoItemLaunchProvider {

	@Override
	public void onLaunch(FillActivity.InfoItemLaunchInfo launchInfo, InfoItemAdapter.InfoItem ii,
			View view,FillActivity activity) {
		Intent i = new Intent(activity,EditNumberDecimalActivity.class);
		i.putExtra("data", launchInfo.mFindResult);
		i.putExtra("id", ii.mName);
		// The launch info's request code comes back with the result, so the caller can match it to
		// this item.
		activity.startActivityForResult(i, launchInfo.mRequestCode);
	}

	
	@Override
	public FindActivity.FindResult onBuildFindResult(String value) {
		if(!TextUtils.isEmpty(value)){
			// A value with a trailing point is completed before formatting, so "12." becomes
			// "12.00". Null or empty input skips formatting and is used as it is for both fields.
			if(value.endsWith(".")){
				value+="00";
			}
			value = WUtils.formatPrice(value);
		}
		return new FindActivity.FindResult(value, value);
	}

}
