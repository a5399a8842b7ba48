package com.garbenor.waiqing;

import com.garbenor.common.UserSharedPreferenceDefine;
import com.garbenor.utils.SystemUtils;

/**
 * Version numbers of locally stored data, per user: a caller that changes the format of what it
 * stored checks the version under its key and upgrades (e.g. clears) once.
 */
public class DBVersion {

	private static final String KEY_PREFIX = "dbversion_";

	/**
	 * The version saved under the key, 0 when none was saved.
	 */
	public static int readVersionCode(String key){
		return SystemUtils.safeParseInt(UserSharedPreferenceDefine.getStringValue(KEY_PREFIX + key, "0"));
	}

	public static void saveVersionCode(String key, int version){
		UserSharedPreferenceDefine.setStringValue(KEY_PREFIX + key, String.valueOf(version));
	}
}
