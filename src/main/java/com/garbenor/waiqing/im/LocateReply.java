package com.garbenor.waiqing.im;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

/**
 * A user's answer to a timely locate request: the id is the user who located, with the position
 * found ("locatereply" notice content).
 */
public class LocateReply extends IDObject{

	private static final long serialVersionUID = 1L;

	public double lat;
	public double lng;
	public String location;
	public String location_type;
	public float acc;

	public LocateReply(JSONObject jo) {
		super(jo.optString("uid", jo.optString("id")));
		JsonParseUtils.parse(jo, this);
	}
}
