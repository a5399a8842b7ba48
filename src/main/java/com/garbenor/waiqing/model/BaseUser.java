package com.garbenor.waiqing.model;

import android.text.TextUtils;

import com.garbenor.core.NameObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person or a department in the organization lists. The id is the user id ("uid") for people
 * and the department id ("id") for departments. mParent is the department the item was listed
 * under, set by the multi-level screens.
 */
public class BaseUser extends NameObject{

	private static final long serialVersionUID = 1L;
	
	public BaseUser mParent;
	
	public String avatar;
	public String duty_name;
	
	public BaseUser(String id) {
		super(id, null);
	}
	
	/**
	 * Reads the id from "uid" (or "id" when there is no uid), the name from "name" (or "uname"),
	 * and the public fields declared here; subclasses parse their own fields afterwards.
	 */
	public BaseUser(JSONObject jo) throws JSONException{
		super(readId(jo), null);
		mName = jo.has("name") ? jo.optString("name") : jo.optString("uname", null);
		JsonParseUtils.parse(jo, this, BaseUser.class);
	}
	
	private static String readId(JSONObject jo) throws JSONException{
		String id = jo.optString("uid");
		if(TextUtils.isEmpty(id)){
			id = jo.getString("id");
		}
		return id;
	}
	
	public void setName(String name){
		mName = name;
	}
	
	/**
	 * The name with the departments it was reached through, e.g. "Sales-North-Li Lei".
	 */
	public String getLevelName(){
		return mParent == null ? getName() : mParent.getLevelName() + "-" + getName();
	}
	
	public boolean isDept(){
		return false;
	}
	
	/**
	 * Number of people under a department; 0 for a person.
	 */
	public int getNum(){
		return 0;
	}
	
	/**
	 * Second line shown under the name.
	 */
	public String getInfo(){
		return duty_name;
	}
	
	@Override
	public String toString() {
		return mName;
	}
}
