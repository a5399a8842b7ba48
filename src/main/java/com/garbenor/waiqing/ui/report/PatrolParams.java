/*
 * Holds the patrol context passed between report screens as a Serializable intent extra. Factory
 * methods fill in the fields for a repeat store report, a repeat store-plan report or a store-plan
 * report. getDraftId joins the patrol id and day to form a key.
 */
package com.garbenor.waiqing.ui.report;

import android.text.TextUtils;

import java.io.Serializable;

public class PatrolParams implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The same key ReportActivity reads with getSerializableExtra.
	 */
	public static final String Extra_Intent = "patrol";
	
	/**是否添加即是*/
	public int add_patrol;
	/**巡店id*/
	public String patrol_cli_id;
	/**时间*/
	public long day_time;
	public int data_type;
	public String no_plan_add;
	public String cli_name;
	public String cli_id;
	public String store_name;
	public String store_id;
	/**是否是再一次上报*/
	public boolean is_again;
	public int plan_type;
	
	/**
	 * Always false here, so the store item is never shown.
	 */
	public boolean showStoreItem() {
		return false;
	}
	
	/**
	 * Concatenates the two values: patrol id "p7" with day_time 1200 gives "p7" + "1200" =
	 * "p71200". A null id becomes the text "null" in the result.
	 */
	public String getDraftId(){
		return patrol_cli_id + String.valueOf(day_time);
	}
	
	/**
	 * Repeat report for one store, with data_type 3. add_patrol is 1 only when no patrol id is
	 * given, so a null or empty id marks the report as a new patrol.
	 */
	public static PatrolParams createStoreAgainParams(String pat_cli_id,String store_id,long day_time){
		PatrolParams pp = new PatrolParams();
		pp.store_id = store_id;
		pp.data_type = 3;
		pp.is_again = true;
		pp.patrol_cli_id = pat_cli_id;
		if (TextUtils.isEmpty(pat_cli_id)) {
			pp.add_patrol = 1;
		}
		pp.day_time = day_time;
		return pp;
	}
	
	/**
	 * Same as createStorePlanParams except that is_again is set and plan_type is left at 0.
	 */
	public static PatrolParams createStorePlanAgainParams(String pat_cli_id,long dayTime){
		PatrolParams pp = new PatrolParams();
		pp.data_type = 2;
		pp.is_again = true;
		pp.patrol_cli_id = pat_cli_id;
		pp.day_time = dayTime;
		return pp;
	}

	public static PatrolParams createStorePlanParams(String pat_cli_id,long dayTime){
		PatrolParams pp = new PatrolParams();
		pp.data_type = 2;
		pp.plan_type = 1;
		pp.patrol_cli_id = pat_cli_id;
		pp.day_time = dayTime;
		return pp;
	}	
}
