package com.garbenor.waiqing.im;

import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

/**
 * The JSON an approval-result message carries: whether it was agreed, the approver's remark and
 * what the approved item shows (type name, cost or apply info, client name for orders).
 */
public class ApproveMessageJson {

	public boolean agree;
	public String remark;
	public String typename;
	public String cost;
	public String applyinfo;
	public String client_name;

	public ApproveMessageJson(JSONObject jo){
		JsonParseUtils.parse(jo, this);
	}
}
