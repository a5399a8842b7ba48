/*
 * One configurable form field, parsed from JSON by mapping keys onto the public fields, with
 * helpers that classify its type and whether it is used as a custom or a system field.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.utils.JsonParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFields implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final String Extra_Intent = "custom_fields";
	
	public String name;
	public String type;
	public String alias;
	public String content;
	public String default_val;
	public String val;
	public boolean is_must;
	public boolean is_use;
	public boolean is_system;
	
	public CustomFields(JSONObject jo) throws JSONException{
		JsonParseUtils.parse(jo, this);
	}
	
	public boolean isSelect(){
		// Both single and multiple choice types count as select.
		return "select".equals(type)
				||"multiselect".equals(type);
	}
	
	public boolean isPhotoType(){
		return "pic".equals(type);
	}
	
	/**
	 * 真正标识某个项目
	 * @return
	 */
	public String getItemId(){
		// Photo fields are identified by name, and all other types by alias.
		return isPhotoType() ? name : alias;
	}
	
	/**
	 * 是否是自定义字段并且使用
	 * @return
	 */
	public boolean isCustomUse(){
		return !is_system && is_use;
	}
	/**
	 * 是否是系统字段并且使用
	 * @return
	 */
	public boolean isSystemUse(){
		return is_system && is_use;
	}
	
}
