/*
 * Describes an approval process parsed from JSON: its name, its auditing users and, when is_direct
 * is set, a direct lead whose id and name are copied into flat fields.
 */
package com.garbenor.waiqing.ui.approval;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.model.IdAndName;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalProcess extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public String name,direct_lead_id,direct_lead_name;
	public boolean is_direct;
	@JsonAnnotation(listItem=IdAndName.class)
	public List<IdAndName> audit_user;
	
	/**
	 * 直接领导
	 */
	@JsonAnnotation(listItem=IdAndName.class)
	private IdAndName direct_lead;
	
	public ApprovalProcess(JSONObject json) throws JSONException{
		super(json.getString("id"));
		JsonParseUtils.parse(json, this);
		// Called after parsing so that the flat direct lead fields match the parsed object.
		setDirectLead(direct_lead);
	}

	public void setDirectLead(IdAndName idn){
		// When is_direct is false the call changes nothing; a null idn replaces direct_lead but
		// leaves the old id and name fields as they were.
		if(is_direct){
			direct_lead = idn;
			if(idn!=null){
				direct_lead_id = idn.id;
				direct_lead_name = idn.name;
			}
		}
	}
}
