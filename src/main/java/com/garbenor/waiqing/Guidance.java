package com.garbenor.waiqing;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

/**
 * The company's branding that /index/guidance returns (e.g. about: the logo url of the about
 * screen); the last reply is kept so that it shows without a request.
 */
public class Guidance {

	private static final String KEY_Guidance = "guidance";

	public String about;

	public Guidance(JSONObject jo){
		JsonParseUtils.parse(jo, this);
	}

	/**
	 * The kept guidance, or null when none was received yet.
	 */
	public static Guidance read(){
		String json = SharedPreferenceDefine.getStringValue(KEY_Guidance, null);
		if(json == null || json.length() == 0){
			return null;
		}
		try{
			return new Guidance(new JSONObject(json));
		}catch(Exception e){
			return null;
		}
	}
}
