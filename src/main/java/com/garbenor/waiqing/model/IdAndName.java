package com.garbenor.waiqing.model;

import com.garbenor.core.IDObject;

import org.json.JSONObject;

import java.util.List;

/**
 * A plain id and name pair as the server sends it: {"id":"..","name":".."}.
 */
public class IdAndName extends IDObject{

	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	
	public IdAndName(String id,String name){
		super(id);
		this.id = id;
		this.name = name;
	}
	
	public IdAndName(JSONObject jo){
		this(jo.optString("id"), jo.optString("name"));
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	/**
	 * Ids joined with commas, e.g. "1,5,7"; "" for an empty or null list.
	 */
	public static String getIds(List<IdAndName> items){
		StringBuilder sb = new StringBuilder();
		if(items != null){
			for(IdAndName idn : items){
				if(sb.length() > 0){
					sb.append(",");
				}
				sb.append(idn.id);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Names joined with commas, in list order.
	 */
	public static String getNames(List<IdAndName> items){
		StringBuilder sb = new StringBuilder();
		if(items != null){
			for(IdAndName idn : items){
				if(sb.length() > 0){
					sb.append(",");
				}
				sb.append(idn.name);
			}
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return name;
	}
}
