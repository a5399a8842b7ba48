/*
 * Holds one approval application parsed from a server JSON object, along with display strings
 * worked out once at construction. The JSON constructor fills the public fields by reflection and
 * builds the nested process detail from the same object. It then caches a month-day range text and
 * a formatted modify time, which the getters return unchanged. setStatus writes the new status to
 * both the item and its process detail so the two stay in step.
 */
package com.garbenor.waiqing.ui.approval;

import android.text.TextUtils;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.BaseItem;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyItem extends BaseItem implements ApprovalItemBase{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Times are long values passed to DateFormatUtils; a zero start_time or end_time means no
	 * range text is built.
	 */
	public long start_time,end_time,time_approval,time_modified,time_create;
	public String typename,uid,uname,approve_remark,status;
	
	public String approval_id,approval_name,explain;

	@JsonAnnotation(listItem=String.class)
	public List<String> pics = new ArrayList<String>();
	
	@JsonAnnotation(listItem=SubItem.class)
	public List<SubItem> data = new ArrayList<SubItem>();
	
	public ApprovalProcessDetail process_detail;
	
	protected String mApplyInfo;
	private String mModifyTime;
	
	public ApplyItem(String id) {
		super(id);
	}
	
	public ApplyItem(JSONObject json)throws JSONException{
		super(json.getString("id"));
		// The same JSON is parsed twice, once with BaseItem and once with ApplyItem as the class
		// argument, before the derived strings below read the filled fields.
		JsonParseUtils.parse(json, this, BaseItem.class);
		JsonParseUtils.parse(json, this, ApplyItem.class);
		
		process_detail = new ApprovalProcessDetail(json);
		// Both ends must be nonzero; otherwise mApplyInfo stays null and getApplyInfo returns
		// null.
		if(start_time!=0 && end_time!=0){
			mApplyInfo = new StringBuilder(String.valueOf(DateFormatUtils.formatMd(start_time)))
						.append("-")
						.append(DateFormatUtils.format(end_time,DateFormatUtils.getMd()))
						.toString();
		}
		mModifyTime = DateFormatUtils.formatBarsYMdHm(time_modified);
	}
	
	public String getTypeContent(){
		return typename;
	}
	
	public String getApplyInfo(){
		return mApplyInfo;
	}
	
	public String getInfo(){
		// An empty or null explain gives just uname; otherwise uname and explain are joined by a
		// colon, e.g. uname "u1" and explain "trip" give "u1:trip".
		return TextUtils.isEmpty(explain)?uname:new StringBuilder(String.valueOf(uname)).append(":").append(explain).toString();
	}
	
	public String getModifyTimeShow(){
		return mModifyTime;
	}
	

	@Override
	public ApprovalProcessDetail getProcessDetail() {
		return process_detail;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
		process_detail.status = status;
	}

	public static class SubItem implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public SubItem(JSONObject json){
			JsonParseUtils.parse(json, this);
		}
		public String type,typename,explain,cost;
		@JsonAnnotation(listItem=String.class)
		public List<String> pics = new ArrayList<String>();
		@JsonAnnotation(listItem=CustomFields.class)
		public List<CustomFields> ext_field = new ArrayList<CustomFields>();
	}
}
