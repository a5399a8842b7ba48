package com.garbenor.waiqing.im;

import com.garbenor.core.NameObject;

import org.json.JSONObject;

/**
 * A member of an org group chat: user id and name.
 */
public class OrgGroupMember extends NameObject{

	private static final long serialVersionUID = 1L;

	public OrgGroupMember(String id, String name) {
		super(id, name);
	}

	public OrgGroupMember(JSONObject jo) {
		this(jo.optString("uid", jo.optString("id")), jo.optString("name"));
	}
}
