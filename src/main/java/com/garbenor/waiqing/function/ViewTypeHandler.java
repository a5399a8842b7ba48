/*
 * Turns a numeric view permission into the starting look type and the look-range choices for the
 * find screen; being a leader widens both.
 */
package com.garbenor.waiqing.function;

import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class ViewTypeHandler{
	
	/**
	 * 根据viewType处理查看权限
	 * @return true:表示允许查看该模块,仅viewType为0(无权限)时不允许
	 */
	public boolean checkViewType(int viewType) {
		// Negative and unknown values also pass, since only zero is tested.
		if (viewType == 0) {
			ToastManager.getInstance(XApplication.getApplication()).show(R.string.toast_no_look_auth);
			return false;
		}
		return true;
	}
	
	public String buildInitLookType(int viewType,boolean bHasMyAndSub){
		String lookType = null;

		switch (viewType) {
		case 1:
		case 4:
			lookType = "3";
			break;
		// A non-leader falls through to default, so buildInitLookType(2, true) gives "4" for a
		// leader and "1" otherwise.
		case 2:
			if (WQApplication.isLeader()) {
				lookType = bHasMyAndSub ? "4" : "2";
				break;
			}
		default:
			lookType = "1";
			break;
		}
		
		return lookType;
	}
	
	public FindActivity.FindItemGroup buildLookTypeFind(int viewType){
		FindActivity.FindItemGroup findItemGroup = new FindActivity.FindItemGroup(WUtils.getString(R.string.look_range));
		
		// Cases fall through: type 1 or 4 adds 3, then 2 for a leader, then 1; type 2 adds 4, 2, 1
		// for a leader and only 1 otherwise; type 3 adds 1; other types leave the group empty.
		switch(viewType){
		case 4:
		case 1:
			findItemGroup.findItems.add(new FindActivity.FindItem("3", WUtils.getString(R.string.all_staff)));
		case 2:
			if (WQApplication.isLeader()) {
				// Types 1 and 4 reach here by falling through, so they skip 4.
				if (viewType != 4 && viewType != 1) {
					findItemGroup.findItems.add(new FindActivity.FindItem("4", WUtils.getString(R.string.all)));
				}
				findItemGroup.findItems.add(new FindActivity.FindItem("2", WUtils.getString(R.string.sub_staff)));
			}
		case 3:
			findItemGroup.findItems.add(new FindActivity.FindItem("1", WUtils.getString(R.string.wode)));
			break;
		default:
			break;
		}
		
		return findItemGroup;
	}
}
