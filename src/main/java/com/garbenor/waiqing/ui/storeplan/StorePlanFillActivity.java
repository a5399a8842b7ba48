/*
 * Builds the launch Bundles for the store plan fill screen and picks its title, using the plan-out
 * titles when the plan type is 2.
 */
package com.garbenor.waiqing.ui.storeplan;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.ui.report.PatrolReportInfo;
import com.garbenor.waiqing_dichan.R;

public class StorePlanFillActivity extends StorePlanBaseFillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// For plan type 2, a null or empty pat_cli_id selects the "add" plan-out title and any
		// other value the plain plan-out title. Other plan types keep the title the base class
		// set.
		if(mPlanType == 2){
			if(TextUtils.isEmpty(mPatCliId)){
				ba.mTitleTextStringId = R.string.store_title_planout_add;
			}else{
				ba.mTitleTextStringId = R.string.store_title_planout;
			}
		}
	}

	public static Bundle buildLaunchBundle(Bundle b,String pat_cli_id,String uid,
			long day_time,String cli_id,String planType){
		// A caller may pass an existing Bundle to extend, and values under these keys are
		// overwritten. Null starts a new one.
		if(b == null){
			b = new Bundle();
		}
		b.putString("pat_cli_id", pat_cli_id);
		b.putString("uid", uid);
		b.putLong("day_time", day_time);
		b.putString("cli_id", cli_id);
		b.putString("pat_type", "1");
		b.putString("plan_type", planType);
		
		return b;
	}
	
	/**
	 * Sets no pat_cli_id or cli_id, fixes uid to the local user and plan_type to "2".
	 */
	public static Bundle buildLaunchPlanOutBundle(Bundle b,long day_time){
		if(b == null){
			b = new Bundle();
		}
		b.putLong("day_time", day_time);
		b.putString("uid", IMKernel.getLocalUser());
		b.putString("pat_type", "1");
		b.putString("plan_type", "2");
		return b;
	}
	
	@Override
	protected void updatePatrolReportInfo(PatrolReportInfo pp) {
		super.updatePatrolReportInfo(pp);
	}
	
}
