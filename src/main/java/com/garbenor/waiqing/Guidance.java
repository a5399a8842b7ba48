package com.garbenor.waiqing;

import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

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

	/**
	 * Runner for WQEventCode.HTTP_Guidance: asks for the guidance, keeps it and returns it.
	 */
	public static class GetRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject jo = doPost(event, URLUtils.Guidance, new RequestParams());
			SharedPreferenceDefine.setStringValue(KEY_Guidance, jo.toString());
			event.addReturnParam(new Guidance(jo));
			event.setSuccess(true);
		}
	}
}
