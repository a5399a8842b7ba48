package com.garbenor.waiqing.model;

import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the subordinate lists (/index/subordinate, /index/searchsubordinate): a person, or
 * a department when isdept is set.
 */
public class Subordinate extends BaseUser{

	private static final long serialVersionUID = 1L;
	
	public boolean isdept;

	public Subordinate(JSONObject jo) throws JSONException {
		super(jo);
		JsonParseUtils.parse(jo, this, Subordinate.class);
	}
	
	@Override
	public boolean isDept() {
		return isdept;
	}
}
