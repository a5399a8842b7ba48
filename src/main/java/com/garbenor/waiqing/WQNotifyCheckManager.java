/*
 * Answers whether a push category is enabled by asking IMConfigManager with a tag and true; two
 * methods fix the tag and one accepts any tag.
 */
package com.garbenor.waiqing;

import com.garbenor.im.IMConfigManager;

public class WQNotifyCheckManager {
	
	public static boolean isNotifyVisitAdd(){
		return IMConfigManager.getInstance().isNotify("push_add_visit", true);
	}
	
	public static boolean isNotifyWorkReport(){
		return IMConfigManager.getInstance().isNotify("push_work_report", true);
	}
	
	
	public static boolean isNotify(String tag){
		return IMConfigManager.getInstance().isNotify(tag, true);
	}
}
