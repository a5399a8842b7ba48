/*
 * Adds preference key constants to those inherited from SharedPreferenceDefine. Each value is the
 * literal key written to storage.
 */
package com.garbenor.waiqing;

import com.garbenor.core.SharedPreferenceDefine;

public class WQSharedPreferenceDefine extends SharedPreferenceDefine{
	public static final String KEY_OpenWd = "open_wd";
	public static final String KEY_HomeName = "home_name";
	public static final String KEY_CompanyName = "com_name";
	/**
	 * The constant name and the stored string differ. Storage uses the string, so changing it
	 * loses values saved under the old key.
	 */
	public static final String KEY_DeptRoot = "dept_room";
	public static final String KEY_ServerType = "servertype";
	public static final String KEY_ShowManage = "show_manage";
	public static final String KEY_IsLeader = "isleader";
	public static final String KEY_ExpType = "exp_type";
	public static final String KEY_FirstUse = "firstUse";
	public static final String KEY_BuyFunIds = "buyfunids";
	public static final String KEY_LocAuth = "locauth";
	public static final String KEY_Install = "install";
}
