/*
 * A client record filled from JSON, whose JsonAnnotation tags give the element class for nested
 * objects and lists. It adds display helpers that join name with position and author with remark,
 * format the remark time, and read ids and names from the progress list. Edit mode is turned off
 * for it.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.text.TextUtils;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.BaseItem;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.util.Collections;
import java.util.List;

public class ClientManage extends BaseItem{

	private static final long serialVersionUID = 1L;
	
	@JsonAnnotation(listItem = ClientManageActivity.Auth.class)
	ClientManageActivity.Auth auth;
	String name;
	public String company;
	String is_enter;
	String telephone;
	String cellphone;
	String fax;
	public String location;
	String area_id;
	String area_name;
	String type_id;
	String type_name;
	String uid;
	long create_time;
	String remark;
	long remark_time;
	String follow_name;
	String web;
	String simple;
	String uname;
	public double lng;
	public double lat;
	String position;
	String display_area;
	String view_range;
	String visit_num;
	String contact;
	String cli_classify_id;
	String cli_classify_name;
	String cli_level_id;
	String cli_level_name;
	String cli_source_id;
	String cli_source_name;
	@JsonAnnotation(listItem = ClientManageContactsDetailActivity.ContactsDetail.class)
	ClientManageContactsDetailActivity.ContactsDetail contact_json;
	
	@JsonAnnotation(listItem = IdAndName.class)
	List<IdAndName> cli_progress_list = Collections.emptyList();
	@JsonAnnotation(listItem = IdAndName.class)
	List<IdAndName> cli_type_list = Collections.emptyList();
	@JsonAnnotation(listItem = IdAndName.class)
	List<IdAndName> cli_passage_list = Collections.emptyList();
	@JsonAnnotation(listItem = IdAndName.class)
	List<IdAndName> cli_area_list = Collections.emptyList();
	@JsonAnnotation(listItem = IdAndName.class)
	List<IdAndName> cli_follow_list = Collections.emptyList();
	
	public ClientManage(String id) {
		super(id);
	}
	
	/**
	 * Example: name "Li", position "Manager" gives "Li - Manager". Name with no position gives
	 * just the name. An empty name returns null even when a position is set.
	 */
	public String getName(){
		if(TextUtils.isEmpty(name) == false && TextUtils.isEmpty(position) == false){
			return name+" - "+position;
		}else if(TextUtils.isEmpty(name) == false && TextUtils.isEmpty(position)){
			return name;
		}
		return null;
	}
	
	/**
	 * Example: uname "Wang", remark "call back" gives "Wang:call back". Without uname only the
	 * remark is returned. An empty remark returns null.
	 */
	public String getRemark(){
		if(TextUtils.isEmpty(remark) == false){
			if(TextUtils.isEmpty(uname)){
				return remark;
			}
			return uname+":"+remark;
		}
		return null;
	}
	
	/**
	 * Formats remark_time, not create_time.
	 */
	public String getTime(){
		return DateFormatUtils.formatBarsYMdHm(remark_time);
	}
	
	public String getIds(List<IdAndName> idnames){
		return IdAndName.getIds(idnames);
	}

	public String getNames(List<IdAndName> idnames){
		return IdAndName.getNames(idnames);
	}
	
	@Override
	public boolean useEditMode() {
		return false;
	}
	
	public String getProgressId(){
		return getIds(cli_progress_list);
	}
	
	public String getProgressName(){
		return getNames(cli_progress_list);
	}
}
