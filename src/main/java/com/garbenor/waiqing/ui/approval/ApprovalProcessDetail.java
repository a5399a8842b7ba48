/*
 * Builds an approval record from a JSON object and answers questions about its ordered list of
 * approval steps. The constructor fills the annotated fields through JsonParseUtils, then
 * normalizes process_list: it may build one step from flat approval fields and, whenever the list
 * is non-empty, puts a submitter step at index 0. The query methods walk that list, comparing
 * status strings "1" and "2" and a step's last user with the local user known to IMKernel.
 */
package com.garbenor.waiqing.ui.approval;

import android.text.TextUtils;

import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalProcessDetail implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * 0:不允许改流程
	 * 1:可以切换流程
	 * 2:可以改流程和下一个审核人
	 */
	public int editmode; 
	public String uid;
	public String uname;
	public String id;
	
	public String process_id;
	public String process_name;
	public int audit_level;
	public String approval_id;
	public String approval_name;
	public String status;
	
	@JsonAnnotation(listItem = ApprovalProcess.class)
	public ApprovalProcess process;
	public boolean process_next_has;
	public ApprovalProcess process_next;
	
	@JsonAnnotation(listItem = ApprovalInfo.class)
	public List<ApprovalInfo> process_list = new ArrayList<ApprovalInfo>();
	
	@JsonAnnotation(listItem = ProcessDet.class)
	public List<ProcessDet> process_det = new ArrayList<ProcessDet>();
	
	public ApprovalProcessDetail(JSONObject jsonObj) throws JSONException{
		JsonParseUtils.parse(jsonObj, this);
		if(process != null){
			process_id = process.getId();
			process_name = process.name;
		}
		// The current process id and name are written into the nested JSON before parsing, so
		// process_next carries them; this also changes the object held inside jsonObj.
		if(process_next_has && jsonObj.has("process_next")){
			JSONObject joProNext = jsonObj.getJSONObject("process_next");
			joProNext.put("id", process_id);
			joProNext.put("name", process_name);
			process_next = new ApprovalProcess(joProNext);
		}
		// With no parsed steps but a non-empty approval_id, one step is assembled from the
		// top-level time_approval, status and approve_remark fields.
		if(process_list.size() <= 0){
			String approval_id = WUtils.safeGetString(jsonObj, "approval_id");
			if(TextUtils.isEmpty(approval_id) == false){
				JSONObject joAp = new JSONObject();
				joAp.put("time", WUtils.safeGetString(jsonObj, "time_approval"));
				joAp.put("status", WUtils.safeGetString(jsonObj, "status"));
				joAp.put("remark", WUtils.safeGetString(jsonObj, "approve_remark"));
				ApprovalInfo aiAp = new ApprovalInfo(joAp);
				aiAp.user.add(new IdAndName(approval_id, WUtils.safeGetString(jsonObj, "approval_name")));
				process_list.add(aiAp);
			}
		}
		// A submitter step with no status is prepended, using time_modified if present, else time;
		// e.g. two parsed steps become three, submitter first.
		if(process_list.size() > 0){
			JSONObject joSubmit = new JSONObject();
			joSubmit.put("time", jsonObj.has("time_modified")?jsonObj.getString("time_modified"):WUtils.safeGetString(jsonObj, "time"));
			ApprovalInfo aiSubmit = new ApprovalInfo(joSubmit);
			aiSubmit.user.add(new IdAndName(uid, uname));
			process_list.add(0, aiSubmit);
		}
	}
	
	public ApprovalInfo getFirstWaitApproval(){
		if(process_list != null){
			for(ApprovalInfo ai : process_list){
				if("2".equals(ai.status)){
					return ai;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the step just before the first one whose last user matches approver_id; null when
	 * that match is at index 0 or nothing matches.
	 */
	public ApprovalInfo getPrevApprovalInfo(String approver_id){
		if(process_list != null){
			ApprovalInfo prev = null;
			for(ApprovalInfo ai : process_list){
				IdAndName idn = WUtils.getLastItem(ai.user);
				if(idn != null){
					if(TextUtils.equals(approver_id, idn.id)){
						return prev;
					}
				}
				prev = ai;
			}
		}
		return null;
	}
	
	public ApprovalInfo getLastApprovalInfo(){
		return WUtils.getLastItem(process_list);
	}
	
	public void removeLastApprovalInfo(){
		WUtils.removeLastItem(process_list);
	}
	
	/**
	 * True only when the record status is "2" and the last user of the first step with status "2"
	 * is the local user.
	 */
	public boolean needSelfApproval(){
		if("2".equals(status)){
			ApprovalInfo ai = getFirstWaitApproval();
			if(ai != null && "2".equals(ai.status)){
				IdAndName idn = WUtils.getLastItem(ai.user);
				return idn != null && IMKernel.isLocalUser(idn.id);
			}
		}
		return false;
	}
	
	public boolean isSelfLastApproval(){
		ApprovalInfo ai = WUtils.getLastItem(process_list);
		if(ai != null && "2".equals(ai.status)){
			IdAndName idn = WUtils.getLastItem(ai.user);
			if(idn != null){
				return IMKernel.isLocalUser(idn.id);
			}
		}
		return false;
	}
	
	//上上次已经通过才可以修改
	public boolean canModifyNextApprover(){
		int size = process_list.size();
		if(size > 1){
			ApprovalInfo ai = process_list.get(size - 2);
			if("1".equals(ai.status)){
				IdAndName idn = WUtils.getLastItem(ai.user);
				if(idn != null){
					return IMKernel.isLocalUser(idn.id) && editmode == 2;
				}
			}
		}
		return false;
	}
}
