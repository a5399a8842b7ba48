/*
 * Defines the integer type codes for leave, travel, fee, reimbursement, task, order and periodic
 * report messages. Its accessors store app data in generic XMessage fields: the apply item in the
 * ext object, JSON in the ext string, the agreed flag in extension 6 and the modify id in the url
 * field. For these types, those fields carry that meaning.
 */
package com.garbenor.waiqing.im;

import com.garbenor.im.XMessage;

public class WQMessageUtils {
	
	public static final int TYPE_AskLeave = 20;
	public static final int TYPE_AskLeaveApprove = 21;
	public static final int TYPE_Travel = 22;
	public static final int TYPE_TravelApprove = 23;
	public static final int TYPE_ApplyFees = 24;
	public static final int TYPE_ApplyFeesApprove = 25;
	public static final int TYPE_Reimbursement = 26;
	public static final int TYPE_ReimbursementApprove = 27;
	public static final int TYPE_AskLeaveModify = 28;
	public static final int TYPE_TravelModify = 29;
	public static final int TYPE_ApplyFeesModify = 30;
	public static final int TYPE_ReimbursementModify = 31;
	
	
	public static final int TYPE_Task = 32;
	public static final int TYPE_TaskFinish = 33;
	public static final int TYPE_TaskNotify = 34;
	public static final int TYPE_TaskModify = 35;
	public static final int TYPE_TaskSummaryModify = 36;
	
	
	public static final int TYPE_Order = 37;
	public static final int TYPE_OrderApprove = 38;
	
	/**
	 * 256 is the single bit 0x100; weekly and monthly add 1 and 2 to it, which isNotifyType relies
	 * on.
	 */
	public static final int TYPE_DailyNotify = 256;
	public static final int TYPE_WeeklyNotify = 257;
	public static final int TYPE_MonthlyNotify = 258;
	
	public static final int TYPE_Bulletin = 50;
	
	/**
	 * Tests the 256 bit: 257 & 256 = 256 gives true, while 37 & 256 = 0 gives false.
	 * TYPE_TaskNotify (34) has no such bit and is matched separately.
	 */
	public static boolean isNotifyType(int type){
		return (type & TYPE_DailyNotify) == TYPE_DailyNotify || type == TYPE_TaskNotify;
	}
	
	public static final int EXTENSION_Agreed = 6;
	
	/**
	 * Returns null when no ext object is set or it holds another type.
	 */
	public static MessageApplyItem getMessageApplyItem(XMessage message){
		MessageApplyItem ret = null;
		Object obj = message.getExtObj();
		if(obj != null && obj instanceof MessageApplyItem){
			ret = (MessageApplyItem)obj;
		}
		return ret;
	}
	
	public static void setMessageApplyItem(XMessage message,MessageApplyItem item){
		message.setExtObj(item);
	}
	
	public static void setJson(XMessage message ,String json){
		message.setExtString(json);
	}
	
	public static String getJson(XMessage message){
		return message.getExtString();
	}
	
	public static boolean isApplyAgreed(XMessage message){
		return message.getExtention(EXTENSION_Agreed);
	}
	
	public static void setApplyAgreed(XMessage message,boolean agreed){
		message.setExtension(EXTENSION_Agreed, agreed);
	}
	
	/**
	 * The modify id reuses the message url, so a message of these types carries no real url.
	 */
	public static void setModifyId(XMessage message,String modifyId){
		message.setUrl(modifyId);
	}
	
	public static String getModifyId(XMessage message){
		return message.getUrl();
	}
}
