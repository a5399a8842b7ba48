/*
 * Lets the user pick one or more options of a select-type custom field, using the base user-picker
 * layout. The field arrives as the "custom_fields" intent extra. Its content JSON array of id/name
 * objects becomes a flat list of Type entries shown with no avatars, and confirming or tapping a
 * single entry both end in handleChooseResult(false).
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldsSelectActivity extends BaseUserMultiLevelActivity {

	private CustomFields mFields;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so overrides the base class calls during its setup, such as
		// isMultiSelect, already see the field.
		mFields = (CustomFields) getIntent().getSerializableExtra("custom_fields");
		super.onCreate(savedInstanceState);
		
		if(mFields == null){
			// Without a field definition there is nothing to list, so the screen closes at once.
			finish();
		}else{
			disableRefresh();
			try {
				List<Type> types = new ArrayList<Type>();
				JSONArray ja = new JSONArray(mFields.content);
				// Each element must have "id" and "name"; one malformed element aborts the whole
				// list, and the error is only printed.
				for(int i=0,count = ja.length();i<count; i++){
					types.add(new Type(ja.getJSONObject(i)));
				}
				
				handleInputData();
				// All options are handed over as children of the root, so no hierarchy is shown.
				handleDeptChilds(false, "", types);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		BaseUserActivity.BaseUserAdapter adapter = super.onCreateUserAdapter();
		adapter.setShowAvatar(false);
		return adapter;
	}
	
	@Override
	public boolean isChooseBarImageMode() {
		return false;
	}
	
	@Override
	protected int getExcuteEventCode() {
		return 0;
	}
	
	@Override
	public Class<?> getItemClass() {
		return Type.class;
	}
	
	@Override
	protected void onHandleSingleSelect() {
		handleChooseResult(false);
	}
	
	@Override
	protected void onOKBtnClick(View v) {
		handleChooseResult(false);
	}
	
	@Override
	protected boolean isNoItem(BaseUser user) {
		String name = user.getName();
		// An entry counts as the "none" choice when its name equals the clientmanage_no string.
		return XApplication.getApplication().getString(R.string.clientmanage_no).equals(name);
	}
	
	@Override
	protected int initLeftWidth() {
		return SystemUtils.dipToPixel(this, 125);
	}
	
	@Override
	protected boolean isMultiSelect() {
		// Only the "multiselect" type allows several choices; "select", or a missing field, gives
		// single choice.
		return mFields != null?"multiselect".equals(mFields.type):false;
	}
	
	private static class Type extends BaseUser{
		private static final long serialVersionUID = 1L;
		boolean istype;
		public Type(String id, String name) {
			super(id);
			mName = name;
		}
		
		public Type(JSONObject jo) throws JSONException{
			super(jo.getString("id"));
			mName = jo.getString("name");
		}
		
		@Override
		public boolean isDept() {
			return istype;
		}

		@Override
		public String getInfo() {
			return "";
		}
		
	}
}
