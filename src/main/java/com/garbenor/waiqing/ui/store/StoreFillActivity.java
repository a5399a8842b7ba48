/*
 * Store fill screen built on the plan fill base activity. buildBundle writes the launch extras,
 * creating a Bundle when given null and returning it, and always sets pat_type "2" and plan_type
 * "0". getDataType reports 3.
 */
package com.garbenor.waiqing.ui.store;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.waiqing.ui.storeplan.StorePlanBaseFillActivity;

public class StoreFillActivity extends StorePlanBaseFillActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title-right view appears only for a new entry, meaning an empty pat_cli_id, and only
		// when not offline.
		if(TextUtils.isEmpty(mPatCliId) && mIsOfflineMode == false){
			mViewTitleRight.setVisibility(View.VISIBLE);
		}
	}
	
	public static Bundle buildBundle(Bundle b,String pat_cli_id,String uid,long day_time,
			String cli_id,boolean isAgain){
		if(b == null){
			b = new Bundle();
		}
		b.putString("pat_cli_id", pat_cli_id);
		b.putString("uid", uid);
		b.putLong("day_time", day_time);
		b.putString("cli_id", cli_id);
		b.putString("pat_type", "2");
		b.putString("plan_type", "0");
		b.putBoolean("is_again",isAgain);
		
		return b;
	}

	@Override
	protected int getDataType() {
		return 3;
	}
	
}
