package com.garbenor.waiqing.model;

import android.text.TextUtils;

import com.garbenor.core.SharedPreferenceDefine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The company's server as returned by the server list (/special/getapi) and by the experience
 * login: {"com_id":"..","url":"http://host/path"}. url is the API base that relative request
 * paths are appended to, so it carries no trailing slash. Kept in the preferences between runs.
 */
public class ServerInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private static final String PREFERENCE_KEY = "serverinfo";
	
	public String com_id;
	public String url;
	
	public ServerInfo(JSONObject jo) throws JSONException{
		com_id = jo.getString("com_id");
		url = jo.getString("url");
		while(url.endsWith("/")){
			url = url.substring(0, url.length() - 1);
		}
	}
	
	private JSONObject toJSONObject(){
		JSONObject jo = new JSONObject();
		try {
			jo.put("com_id", com_id);
			jo.put("url", url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}
	
	public static void save(ServerInfo si){
		if(si == null){
			delete();
		}else{
			SharedPreferenceDefine.setStringValue(PREFERENCE_KEY, si.toJSONObject().toString());
		}
	}
	
	/**
	 * @return the saved server, or null when none was saved or it cannot be read
	 */
	public static ServerInfo load(){
		String value = SharedPreferenceDefine.getStringValue(PREFERENCE_KEY, null);
		if(!TextUtils.isEmpty(value)){
			try {
				return new ServerInfo(new JSONObject(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static void delete(){
		SharedPreferenceDefine.setStringValue(PREFERENCE_KEY, null);
	}
}
