/*
 * Carries one approval record read from JSON: a time, a remark, a status and the users involved,
 * as id and name pairs.
 */
package com.garbenor.waiqing.ui.approval;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.model.IdAndName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApprovalInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public long time;
	public String remark;
	/**
	 * Each list entry is parsed as an IdAndName.
	 */
	@JsonAnnotation(listItem=IdAndName.class)
	public List<IdAndName> user = new ArrayList<IdAndName>();
	public String status;
	
	public ApprovalInfo(JSONObject json) {
		JsonParseUtils.parse(json, this);
	}
	
	
}
