/*
 * Holds a serializable list of users that JsonParseUtils fills from a JSON object, with the
 * annotation naming IdAndName as the list item type.
 */
package com.garbenor.waiqing.ui.approval;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.model.IdAndName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProcessDet implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@JsonAnnotation(listItem=IdAndName.class)
	public List<IdAndName> user = new ArrayList<IdAndName>();
	
	public ProcessDet(JSONObject jo) {
		JsonParseUtils.parse(jo, this);
	}
}
