package com.garbenor.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the application's shared preferences; subclasses add key names.
 */
public class SharedPreferenceDefine {

	public static final String PREFERENCE_NAME = "xapp";

	public SharedPreferenceDefine() {
	}

	protected static SharedPreferences getSharedPreferences() {
		return XApplication.getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringValue(String key, String defValue) {
		return getSharedPreferences().getString(key, defValue);
	}

	public static void setStringValue(String key, String value) {
		getSharedPreferences().edit().putString(key, value).commit();
	}

	public static int getIntValue(String key, int defValue) {
		return getSharedPreferences().getInt(key, defValue);
	}

	public static void setIntValue(String key, int value) {
		getSharedPreferences().edit().putInt(key, value).commit();
	}

	public static boolean getBooleanValue(String key, boolean defValue) {
		return getSharedPreferences().getBoolean(key, defValue);
	}

	public static void setBooleanValue(String key, boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}
}
