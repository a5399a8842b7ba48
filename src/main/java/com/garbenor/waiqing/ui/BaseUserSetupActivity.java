package com.garbenor.waiqing.ui;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Chooses the users and departments whose records a leader follows (the "set users"). The root
 * level's reply carries a SetupInfo; its set users start chosen. Subclasses send the choice
 * (buildHttp) with a SetRunner on OK.
 */
public abstract class BaseUserSetupActivity extends BaseUserMultiLevelActivity{
	
	/**
	 * What the server says about the setup: at least the set users.
	 */
	public static abstract class SetupInfo implements Serializable{
		private static final long serialVersionUID = 1L;
		
		public abstract Collection<BaseUserLookActivity.BaseUserLook> getSetupUsers();
	}
	
	/**
	 * Posts the HashMap param of the event to the url.
	 */
	public static class SetRunner extends XHttpRunner{
		
		private String mUrl;
		
		public SetRunner(String url){
			mUrl = url;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onEventRun(Event event) throws Exception {
			HashMap<String, String> values = event.findParam(HashMap.class);
			RequestParams params = new RequestParams();
			if(values != null){
				for(Map.Entry<String, String> e : values.entrySet()){
					params.add(e.getKey(), e.getValue());
				}
			}
			JSONObject jo = doPost(event, mUrl, params);
			event.addReturnParam(jo);
			event.setSuccess(true);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(Extra_DepartSelect, true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mAddBackButton = true;
	}
	
	@Override
	protected boolean isMultiSelect() {
		return true;
	}
	
	/**
	 * A user or department of the item class with the id and name, for the chosen set.
	 */
	public abstract BaseUser buildUser(String id, String name, boolean bDept);
	
	@Override
	protected void onExecuteEventRunEnd(Event event) {
		super.onExecuteEventRunEnd(event);
		if(event.isSuccess() && isRootLevel((String)event.getParamAtIndex(0))){
			SetupInfo si = event.findReturnParam(SetupInfo.class);
			if(si != null && si.getSetupUsers() != null){
				for(BaseUser u : si.getSetupUsers()){
					BaseUser bu = buildUser(u.getId(), u.getName(), u.isDept());
					if(bu != null){
						addChooseItem(bu);
					}
				}
			}
		}
	}
	
	/**
	 * The chosen set: "uid" the chosen users' ids and "dept_id" the departments', joined by
	 * commas.
	 */
	protected HashMap<String, String> buildHttp(){
		StringBuilder uids = new StringBuilder();
		StringBuilder deptIds = new StringBuilder();
		for(BaseUser bu : getChooseItems()){
			StringBuilder sb = bu.isDept() ? deptIds : uids;
			if(sb.length() > 0){
				sb.append(",");
			}
			sb.append(bu.getId());
		}
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("uid", uids.toString());
		values.put("dept_id", deptIds.toString());
		return values;
	}
}
