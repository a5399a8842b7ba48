/*
 * A group of custom fields under an id, filled from JSON in which list maps to the main fields and
 * sub_list to the sub fields.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomFieldsGroup extends IDObject{

	private static final long serialVersionUID = 1L;
	
	@JsonAnnotation(jsonKey = "list",listItem = CustomFields.class)
	public List<CustomFields> mCustomFields = new ArrayList<CustomFields>();
	@JsonAnnotation(jsonKey = "sub_list",listItem = CustomFields.class)
	public List<CustomFields> mSubCustomFields;
	
	
	public long servertime;
	public double mVersion;
	
	public CustomFieldsGroup(String id,JSONObject jo) {
		super(id);
		
		JsonParseUtils.parse(jo, this);
		// The version comes from the installed app's version name, not from the JSON. It is
		// assigned after parsing, so parsing cannot leave a different value.
		mVersion = WUtils.safeParseDouble(SystemUtils.getVersionName(XApplication.getApplication()));
	}

}
