/*
 * Browses an organisation tree one department at a time, then either shows a person's details or
 * returns the chosen person to the caller. Intent extras tune the screen. Extra_AddNo puts a
 * placeholder row with id "-1" first at the root level. Extra_HideSelf drops the local user from
 * loaded lists. Extra_Funid sets the fun_id on both browse and search requests. disable_ids is
 * handed to the user adapter. Browsing goes through GetRunner against /message/branch, searching
 * goes through SearchRunner against /message/searchpeople, and both parse their rows into OrgItem.
 */
package com.garbenor.waiqing.addressbooks;

import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.UserDetailActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgActivity extends BaseUserMultiLevelActivity 
	implements AdapterView.OnItemClickListener {

	public static final String Extra_AddNo = "add_no";
	public static final String Extra_Funid = "exfun_id";
	public static final String Extra_HideSelf = "hide_self";
	
	/**
	 * Id of the placeholder row. isNoItem reports it as the no-item entry, and picking it returns
	 * an empty id.
	 */
	private final String EmptyID = "-1";
	
	protected boolean mAddNo;
	protected boolean mHideSelf;
	
	/**
	 * Read in onItemClicked to choose between returning a tapped person and opening its detail
	 * page. It defaults to false, which opens details.
	 */
	protected boolean mChooseForResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both flags are false when the caller omits them.
		mAddNo = getIntent().getBooleanExtra(Extra_AddNo, false);
		mHideSelf = getIntent().getBooleanExtra(Extra_HideSelf, false);
		
		mEditText.setHint(R.string.org_search_hint);
		setNoResultTextId(R.string.org_no_result);
		
		// The runners are registered under the same codes that getExcuteEventCode and
		// getSearchEventCode return, so browse and search requests made with those codes reach
		// them.
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetOrg, new GetRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_SearchOrg, new SearchRunner());
	}
	
	@Override
	protected int getExcuteEventCode() {
		return WQEventCode.HTTP_GetOrg;
	}
	
	@Override
	public int getSearchEventCode() {
		return WQEventCode.HTTP_SearchOrg;
	}
	
	@Override
	protected int initLeftWidth() {
		// The left pane is fixed at 125dp, converted to pixels for the current screen density.
		return SystemUtils.dipToPixel(this, 125);
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.org;
	}
	
	
	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		BaseUserActivity.BaseUserAdapter adapter = super.onCreateUserAdapter();
		// The caller's disable_ids list is passed to the adapter as it comes, and it is null when
		// the extra is absent.
		ArrayList<String> ids = getIntent().getStringArrayListExtra("disable_ids");
		adapter.addDisableIds(ids);
		return adapter;
	}
	
	@Override
	protected void onItemClicked(BaseUserActivity.BaseUserAdapter adapter, BaseUser bu) {
		// Department rows keep the inherited behaviour; only person rows are handled below.
		if(bu.isDept()){
			super.onItemClicked(adapter, bu);
		}else{
			if(mChooseForResult){
				// Continues only when WUtils.checkChooseUserFilter accepts the person. In
				// multi-select the row is toggled and the screen stays open. In single-select a
				// FindResult is set as the result and the screen finishes.
				if(WUtils.checkChooseUserFilter(this, bu)){
					if(isMultiSelect()){
						toggleChooseItem(bu);
					}else{
						Intent data = new Intent();
						// The placeholder returns an empty id with its label and no attached
						// object. A real person also carries the BaseUser itself in result.object.
						if(EmptyID.equals(bu.getId())){
							data.putExtra("result", 
									new FindActivity.FindResult("",bu.getName()));
						}else{
							FindActivity.FindResult result = new FindActivity.FindResult(bu.getId(), bu.getName());
							result.object = bu;
							data.putExtra("result", result);
						}
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}else{
				// Outside choose mode, a person's detail page is opened by id.
				SystemUtils.launchIDActivity(this, UserDetailActivity.class, bu.getId());
			}
		}
	}
	
	@Override
	public HashMap<String, String> buildHttpValues() {
		HashMap<String, String> values = super.buildHttpValues();
		// Extra_Funid wins over WUtils.getParentFunId. buildSearchValues applies the same rule, so
		// browse and search requests carry the same fun_id.
		if(getIntent().hasExtra(Extra_Funid)){
			values.put("fun_id", getIntent().getStringExtra(Extra_Funid));
		}else{
			values.put("fun_id", WUtils.getParentFunId(this));
		}
		return values;
	}
	
	@Override
	public HashMap<String, String> buildSearchValues() {
		HashMap<String, String> values = super.buildSearchValues();
		if(getIntent().hasExtra(Extra_Funid)){
			values.put("fun_id", getIntent().getStringExtra(Extra_Funid));
		}else{
			values.put("fun_id", WUtils.getParentFunId(this));
		}
		return values;
	}
	
	
	@Override
	protected boolean isNoItem(BaseUser object) {
		// Rows whose id equals "-1" count as the no-item entry.
		return EmptyID.equals(object.getId());
	}
	
	@Override
	public Class<?> getItemClass() {
		return OrgItem.class;
	}
	
	@Override
	protected <T extends BaseUser> void updateAdapter(String departId,
			BaseUserActivity.BaseUserAdapter adapter, Collection<T> users) {
		// Removes at most one row, the first non-department row that is the local user. It edits
		// the passed collection before super sees it, so that row never reaches the adapter.
		if(mHideSelf){
			Iterator<T> iterator = users.iterator();
			while(iterator.hasNext()){
				T bu = iterator.next();
				if(!bu.isDept() && IMKernel.isLocalUser(bu.getId())){
					iterator.remove();
					break;
				}
			}
		}
		super.updateAdapter(departId, adapter, users);
		// The placeholder is added only at the root level and not when WUtils.isFromFind is true.
		// It is inserted at position 0 after super fills the adapter, so it comes first. It is
		// built from JSON with uid "-1", so it parses like a server row.
		if(mAddNo && isRootLevel(departId) && !WUtils.isFromFind(this)){
			JSONObject jo = new JSONObject();
			try {
				jo.put("uid", EmptyID);
				jo.put("name", getString(R.string.clientmanage_no_follow));
				OrgItem oi = new OrgItem(jo);
				adapter.addItem(0, oi);
	        } catch (Exception e) {
	            //无视
	        }
		}
	}
	
	/**
	 * Row model for people and departments. BaseUser's constructor runs first, then
	 * JsonParseUtils.parse fills this class's public fields from the same JSON. isDept, getNum and
	 * getInfo read isdept, num and duty_name.
	 */
	public static class OrgItem extends BaseUser{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isDept() {
			return isdept;
		}
		
		@Override
		public int getNum() {
			return num;
		}
		
		@Override
		public String getInfo() {
			return duty_name;
		}
		
		public boolean isdept;
		public int num;
		public boolean is_mycontact;
		
		public OrgItem(JSONObject jo) throws JSONException {
			super(jo);
			JsonParseUtils.parse(jo, this);
		}
	}
	
	public static class GetRunner extends SimpleMultiLevelHttpRunner{

		public GetRunner() {
			super("/message/branch", OrgItem.class);
			// The department being opened is sent under the "deptid" request key.
			setDepartIdHttpKey("deptid");
		}
	}
	
	public static class SearchRunner extends SimpleSearchHttpRunner{

		public SearchRunner() {
			super("/message/searchpeople", OrgItem.class);
		}
	}

}
