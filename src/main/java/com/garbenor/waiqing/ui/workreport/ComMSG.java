/*
 * Comment-message model built from a JSON object: the id field goes to the base constructor, so a
 * missing id throws JSONException, and JsonParseUtils.parse then populates the rest.
 */
package com.garbenor.waiqing.ui.workreport;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ComMSG extends IDObject{
	private static final long serialVersionUID = 1L;
	public ComMSG(JSONObject jobj)throws JSONException{
		super(jobj.getString("id"));
		JsonParseUtils.parse(jobj, this);
	}
	public String uid;
	public String uname;
	public String avatar;
	public long time;
	public String content;
	public String reports_id;
	public String reports_date;
	public String reports_uname;
}
