/*
 * Adds preference key constants to those in UserSharedPreferenceDefine. Each value is the literal
 * stored key, so editing one orphans data saved under the old string.
 */
package com.garbenor.waiqing;

import com.garbenor.common.UserSharedPreferenceDefine;

public class WQUserSharedPreferenceDefine extends UserSharedPreferenceDefine{
	public static final String Key_FindTip = "findtip";
	public static final String Key_GpsTip = "gpstip";
	public static final String Key_DirectChatTip = "directchattip";
	public static final String Key_ChatTime = "chattime";
	public static final String Key_LocusTimeTip = "locustimetip";
	public static final String Key_CheckInRecordTip = "checkinrecordtip";
}
