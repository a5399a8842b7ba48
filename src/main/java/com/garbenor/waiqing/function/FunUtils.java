/*
 * Builds display titles from a function's name, found by function id given directly or read from
 * an activity by WUtils.
 */
package com.garbenor.waiqing.function;

import android.app.Activity;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class FunUtils {
	
	public static String getFunName(Activity activity){
		return getFunName(WUtils.getFunId(activity));
	}
	
	public static String getFunName(String funId){
		FunctionInfo fi = WQApplication.getFunctionInfoNoFilter(funId);
		// Null when no function info exists for the id.
		return fi == null ? null : fi.mName;
	}

	public static String getDetailTitle(Activity activity) {
		return getDetailTitle(WUtils.getFunId(activity));
	}

	public static String getDetailTitle(String funId) {
		// With no function info the null name is concatenated, giving "null" before the detail
		// text.
		return getFunName(funId) + WUtils.getString(R.string.detail);
	}
	
	public static String getFillTitleByFunId(Activity activity,boolean bModify) {
		return getFillTitleByFunId(WUtils.getFunId(activity), bModify);
	}
	
	public static String getFillTitleByFunId(String funId,boolean bModify) {
		return getFillTitle(getFunName(funId), bModify);
	}
	
	public static String getFillTitle(String titleFunName,boolean bModify){
		// Modify puts the modify text before the name; otherwise the fill text follows it.
		return bModify ? WUtils.getString(R.string.modify) + titleFunName
				: titleFunName + WUtils.getString(R.string.fill);
	}
}
