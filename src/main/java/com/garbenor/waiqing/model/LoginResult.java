package com.garbenor.waiqing.model;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The reply of /index/login. The functions granted to the user come as home screen tiles in
 * "fun_list": a tile of type 1 is one function, any other type is a folder of functions.
 */
public class LoginResult implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String uid;
	public String name;
	public String avatar;
	/** title of the home screen */
	public String home_name;
	public boolean isleader;
	public boolean show_manage;
	public String dept_root;
	/** what the user may see of other people's locations */
	public int locauth;
	
	/** ids of the functions the company bought */
	@JsonAnnotation(listItem=String.class)
	public List<String> buyfunids = new ArrayList<String>();
	
	@JsonAnnotation(jsonKey="fun_list",listItem=FunFolder.class)
	public List<FunFolder> fun_folders = new ArrayList<FunFolder>();
	
	public LoginResult(JSONObject jo) throws JSONException{
		uid = jo.getString("uid");
		JsonParseUtils.parse(jo, this, LoginResult.class);
	}
	
	/**
	 * A home screen tile: one function (type 1, fun_id) or a folder (name, childs).
	 */
	public static class FunFolder implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public int type = 1;
		public String fun_id;
		public String name;
		
		@JsonAnnotation(listItem=FunItem.class)
		public List<FunItem> childs = new ArrayList<FunItem>();
		
		public FunFolder(JSONObject jo){
			JsonParseUtils.parse(jo, this, FunFolder.class);
		}
		
		public boolean isFolder(){
			return type != 1;
		}
		
		public List<FunItem> getChilds(){
			return childs;
		}
		
		/**
		 * The children whose function this app version knows and the user may open, in order.
		 */
		public List<FunItem> getFilterChilds(){
			List<FunItem> items = new ArrayList<FunItem>();
			for(FunItem item : childs){
				if(WQApplication.getFunctionInfo(item.fun_id) != null){
					items.add(item);
				}
			}
			return items;
		}
	}
	
	/**
	 * One function inside a folder.
	 */
	public static class FunItem implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public String fun_id;
		
		public FunItem(JSONObject jo){
			JsonParseUtils.parse(jo, this, FunItem.class);
		}
	}
}
