package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client as offered by the client choosers (list, recent, nearby) and kept offline. Fields are
 * filled from the JSON keys of the same name.
 */
public class Company extends IDObject{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The client (company) name.
	 */
	public String company;
	/**
	 * "0": only visible to its owner.
	 */
	public String view_range;
	public String contact_name;
	public String contact_position;
	public String contact_phone;
	/**
	 * Distance in metres, set by the nearby list.
	 */
	public int distance;
	public String location;
	public double lat;
	public double lng;
	public String cli_level_id;
	
	public Company(String id){
		super(id);
	}
	
	/**
	 * Throws when "id" is missing.
	 */
	public Company(JSONObject jo) throws JSONException{
		super(jo.getString("id"));
		JsonParseUtils.parse(jo, this);
	}
}
