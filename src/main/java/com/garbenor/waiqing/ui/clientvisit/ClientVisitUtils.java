/*
 * Static helpers that read and write the intent extras shared by the client visit screens. A
 * single report is detected by the presence of "reports_id", not by its value. Two boolean flags
 * mark new-add mode and visit-record mode. The last helper fills a time chooser with period
 * options.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.waiqing.activity.choose.ChooseTimeActivityPlugin;
import com.garbenor.waiqing_dichan.R;

public class ClientVisitUtils {
	
	public static boolean isSingleReports(Activity activity){
		return activity.getIntent().hasExtra("reports_id");
	}
	
	public static String getSingleReportsId(Activity activity){
		return activity.getIntent().getStringExtra("reports_id");
	}
	
	public static boolean isShowNewAdd(Activity activity){
		return activity.getIntent().getBooleanExtra("is_new", false);
	}
	
	public static boolean isVisitRecord(Activity activity){
		return activity.getIntent().getBooleanExtra("visit_record", false);
	}
	
	public static void setVisitRecordExtra(Bundle b){
		b.putBoolean("visit_record", true);
	}
	
	public static void setVisitRecordExtra(Intent i){
		i.putExtra("visit_record", true);
	}
	
	public static Bundle buildShowNewBundle(){
		Bundle b = new Bundle();
		b.putBoolean("is_new", true);
		return b;
	}
	
	/**
	 * Adds "all" only outside new-add mode, so default index 0 selects "all" normally and "today"
	 * in new-add mode.
	 */
	public static void addChooseTimes(Activity activity,ChooseTimeActivityPlugin ct){
		if(!ClientVisitUtils.isShowNewAdd(activity)){
			ct.addChooseTime(R.string.all);
		}
		ct.addChooseTime(R.string.today)
		.addChooseTime(R.string.yesterday)
		.addChooseTime(R.string.this_week)
		.addChooseTime(R.string.this_month)
		.addChooseTime(R.string.this_quarter)
		.addChooseTime(R.string.custom_date);
		ct.setDefaultItemIndex(0);
	}
}
