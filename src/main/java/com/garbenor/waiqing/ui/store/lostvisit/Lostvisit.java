/*
 * A serializable lost-visit record built from server JSON. The JSON constructor requires an "id"
 * key, because getString throws JSONException without one. JsonParseUtils then fills the public
 * fields and maps the "lost_pics" array into urls. update re-runs the same parse on an existing
 * instance, so it overwrites fields with the values present in the new JSON.
 */
package com.garbenor.waiqing.ui.store.lostvisit;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Lostvisit extends IDObject{
	
	private static final long serialVersionUID = 1L;

	public String store_id;
	public String store_name;
	public String cli_id;
	public String cli_name;
	public String cli_location;
	public double cli_lng;
	public double cli_lat;
	public double lost_lng;
	public double lost_lat;
	public long lost_time;
	public String lost_remark;
	public String lost_loc;
	public String uid;
	public String uname;
	
	@JsonAnnotation(jsonKey="lost_pics",listItem=String.class)
	List<String> urls = new ArrayList<String>();
	
	public Lostvisit(String id) {
		super(id);
	}
	
	@SuppressWarnings("unchecked")
	public Lostvisit(JSONObject jo) throws JSONException{
		super(jo.getString("id"));
		JsonParseUtils.parse(jo, this, Lostvisit.class);
	}
	
	@SuppressWarnings("unchecked")
	public void update(JSONObject jo){
		JsonParseUtils.parse(jo, this, Lostvisit.class);
	}
	
}
