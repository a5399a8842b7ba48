package com.garbenor.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;

/**
 * Values kept per user: each user has an own preferences file, so one user's flags do not show
 * for another who logs in on the same device. Subclasses add key names.
 */
public class UserSharedPreferenceDefine extends SharedPreferenceDefine {

	private static final String PREFERENCE_NAME_PREFIX = "user_";

	protected static SharedPreferences getUserSharedPreferences() {
		String userId = XApplication.getLoginUserId();
		return XApplication.getApplication().getSharedPreferences(
				PREFERENCE_NAME_PREFIX + (userId == null ? "" : userId), Context.MODE_PRIVATE);
	}

	public static String getStringValue(String key, String defValue) {
		return getUserSharedPreferences().getString(key, defValue);
	}

	public static void setStringValue(String key, String value) {
		getUserSharedPreferences().edit().putString(key, value).commit();
	}

	public static boolean getBoolValue(String key, boolean defValue) {
		return getUserSharedPreferences().getBoolean(key, defValue);
	}

	public static void setBoolValue(String key, boolean value) {
		getUserSharedPreferences().edit().putBoolean(key, value).commit();
	}
}
