/*
 * Shows a fill form for one client contact and submits it over HTTP, either to add a new contact
 * or to edit an existing one. onCreate picks the mode from the "data" intent extra. Without it, a
 * submit button is added and a company passed as "id"/"name" is pre-filled. With it, a modify
 * button is added and the existing ContactsDetail is loaded into the rows through
 * ClientAdbObjectToFindResultProvider. buildFillItem defines each row and the HTTP key it fills. A
 * tab click collects those values into a map and pushes an add or modify event, which AddRunner or
 * ModifyRunner posts and turns into return parameters.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.addressbooks.ClientAddressBooksActivity;
import com.garbenor.waiqing.ui.InfoItemEditLaunchProvider;
import com.garbenor.waiqing.ui.LinearListViewPullToRefreshPlugin;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class AddClientAddressBooksActivity extends FillActivity{
	private InfoItemEditLaunchProvider mEditLaunchProvider = new InfoItemEditLaunchProvider();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditLaunchProvider.onCreate(this);
		// A non-null detail means edit mode; launch is the caller that puts it under "data".
		ClientManageContactsDetailActivity.ContactsDetail detail = (ClientManageContactsDetailActivity.ContactsDetail) getIntent().getSerializableExtra("data");
		if(detail == null){
			mTabButtonAdapter.addItem(addCheckInfoItemEmptyTabBtnTextId(R.string.submit), R.drawable.tab_btn_done);
			String companyId = getIntent().getStringExtra("id");
			String name = getIntent().getStringExtra("name");
			// The company is pre-filled only when a non-empty company id was passed; the company
			// row's arrow is then set off through updateInfoItemArrow.
			if(TextUtils.isEmpty(companyId) == false){
				setInfoItemLaunchInfoResult(R.string.company, new FindActivity.FindResult(companyId,name));
				InfoItemAdapter.updateInfoItemArrow(mSectionAdapter, R.string.company, false);
			}
		}else{
			mTabButtonAdapter.addItem(addCheckInfoItemEmptyTabBtnTextId(R.string.modify), R.drawable.tab_btn_done);
			// The provider is registered before objectToFindResult runs, so the detail can be
			// converted into row values.
			addObjectToFindResultProvider(new ClientAdbObjectToFindResultProvider());
			objectToFindResult(detail);
			mTextViewTitle.setText(R.string.modify_contact);
		}
		
		// Both runners are registered in either mode; the event code pushed on submit decides
		// which one runs.
		mEventManager.registerEventRunner(WQEventCode.HTTP_ModifyClientAdb, new ModifyRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_AddClientAdb, new AddRunner());
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.add_contact;
	}
	
	public static void launch(Activity act,ClientManageContactsDetailActivity.ContactsDetail detail){
		Intent it = new Intent(act, AddClientAddressBooksActivity.class);
		it.putExtra("data", detail);
		act.startActivity(it);
	}
	
	@Override
	protected PullToRefreshPlugin<XBaseActivity> onCreatePullToRefreshPlugin() {
		return new LinearListViewPullToRefreshPlugin();
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		buildFillItem(this, adapter, mEditLaunchProvider);
		mSectionAdapter.addSection(adapter);
		return mSectionAdapter;
	}
	
	/**
	 * Static, so any FillActivity can build the same rows. Each builder pairs a label with the
	 * HTTP key its value is sent under. Rows built with buildMustFillItem (name, mobile) carry no
	 * canEmpty(true), unlike the optional rows.
	 */
	public static void buildFillItem(FillActivity act,InfoItemAdapter adapter,InfoItemEditLaunchProvider editLaunchProvider){
		new FillItemBuilder(InfoItemAdapter.InfoItem.buildMustFillItem(R.string.user_info_name).useEdit(true))
		.httpProvider(new SimpleFillFindResultToHttpValueProvider("name"))
		.launchProvider(editLaunchProvider)
		.build(adapter,act);
		
		// The company is picked in CompanyActivity rather than typed. Its result feeds two keys,
		// cli_id and company.
		new FillItemBuilder(R.string.company)
		.httpProvider(new TwoParamFillFindResultToHttpValueProvider("cli_id", "company"))
		.launchClass(CompanyActivity.class)
		.build(adapter,act);

		new FillItemBuilder(InfoItemAdapter.InfoItem.buildFillItem(R.string.post).useEdit(true))
		.canEmpty(true)
		.httpProvider(new SimpleFillFindResultToHttpValueProvider("position"))
		.launchProvider(editLaunchProvider)
		.build(adapter,act);
		
		adapter.addDivider();
		
		new FillItemBuilder(InfoItemAdapter.InfoItem.buildMustFillItem(R.string.mobile).useEdit(true).editInputType(InputType.TYPE_CLASS_PHONE))
		.httpProvider(new SimpleFillFindResultToHttpValueProvider("cellphone"))
		.launchProvider(editLaunchProvider)
		.build(adapter,act);
		
		new FillItemBuilder(InfoItemAdapter.InfoItem.buildFillItem(R.string.phone).useEdit(true).editInputType(InputType.TYPE_CLASS_PHONE))
		.httpProvider(new SimpleFillFindResultToHttpValueProvider("telephone"))
		.launchProvider(editLaunchProvider)
		.canEmpty(true)
		.build(adapter,act);
		
		new FillItemBuilder(InfoItemAdapter.InfoItem.buildFillItem(R.string.fax).useEdit(true).editInputType(InputType.TYPE_CLASS_PHONE))
		.httpProvider(new SimpleFillFindResultToHttpValueProvider("fax"))
		.launchProvider(editLaunchProvider)
		.canEmpty(true)
		.build(adapter,act);

		// This label is the literal "QQ" rather than a string resource;
		// ClientAdbObjectToFindResultProvider uses the same literal as its map key, so both must
		// stay equal.
		new FillItemBuilder(InfoItemAdapter.InfoItem.buildFillItem("QQ").useEdit(true).editInputType(InputType.TYPE_CLASS_NUMBER))
		.httpProvider(new SimpleFillFindResultToHttpValueProvider("qq"))
		.launchProvider(editLaunchProvider)
		.canEmpty(true)
		.build(adapter,act);

		new FillItemBuilder(InfoItemAdapter.InfoItem.buildFillItem(R.string.email).useEdit(true).editInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS))
		.httpProvider(new SimpleFillFindResultToHttpValueProvider("email"))
		.launchProvider(editLaunchProvider)
		.canEmpty(true)
		.build(adapter,act);
		
		new FillItemBuilder(InfoItemAdapter.InfoItem.buildFillItem(R.string.weixin).useEdit(true))
		.httpProvider(new SimpleFillFindResultToHttpValueProvider("weixin"))
		.launchProvider(editLaunchProvider)
		.canEmpty(true) 
		.build(adapter,act);

		adapter.addDivider();	
		new FillItemBuilder(InfoItemAdapter.InfoItem.buildFillItem(R.string.remark).useEdit(true))
		.httpProvider(new SimpleFillFindResultToHttpValueProvider("remark"))
		.launchProvider(editLaunchProvider)
		.canEmpty(true)
		.build(adapter,act);
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		if (bi.getId().equals(getString(R.string.submit)) 
				|| bi.getId().equals(getString(R.string.modify))) {
			// Only a non-empty map is submitted; when it is empty, the click sends nothing.
			HashMap<String, String> mapValues = buildHttpValuesByFillProvider();
			if(mapValues.size() > 0){
				ClientManageContactsDetailActivity.ContactsDetail detail = (ClientManageContactsDetailActivity.ContactsDetail) getIntent().getSerializableExtra("data");
				if(detail != null){
					// In edit mode the contact's id is added so the request names the record to
					// change.
					mapValues.put("id", detail.getId());
				}
				if(isModify()){
					pushEventSuccessFinish(WQEventCode.HTTP_ModifyClientAdb, R.string.toast_modify_success, mapValues,detail);
				}else{
					pushEventSuccessFinish(WQEventCode.HTTP_AddClientAdb, R.string.add_contact_success, mapValues);
				}
			}
		} else {
			super.onTabButtonClicked(bi);
		}
	}
	
	@Override
	public boolean isModify() {
		return getIntent().hasExtra("data");
	}
	
	/**
	 * Reads the value map at parameter index 0, posts it, then copies the submitted name, gender,
	 * position and company into the response JSON before building the Adb. With org.json, put with
	 * a null value removes the key, so gender (not a row on this form) is kept only if the map
	 * holds it.
	 */
	private static class AddRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			HashMap<String, String> mapValues = (HashMap<String, String>) event.getParamAtIndex(0);
			RequestParams params = new RequestParams(mapValues);
			JSONObject jo = doPost(event, "/message/contactadd", params);
			jo.put("name", mapValues.get("name"));
			jo.put("gender", mapValues.get("gender"));
			jo.put("position", mapValues.get("position"));
			jo.put("company", mapValues.get("company"));
			// Return order is the submitted cli_id, then the new Adb.
			event.addReturnParam(mapValues.get("cli_id"));
			event.addReturnParam(new ClientAddressBooksActivity.Adb(jo));
			event.setSuccess(true);
		}
	}
	
	private static class ModifyRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			// Finds its parameters by type rather than by index. The old ContactsDetail must be
			// among them, since its fields are read below.
			HashMap<String, String> mapValues = event.findParam(HashMap.class);
			RequestParams params = new RequestParams(mapValues);
			JSONObject jo = doPost(event, "/message/contactedit", params);
			// First return value: the cli_id from the server response.
			event.addReturnParam(jo.getString("cli_id"));
			
			// The result objects are rebuilt from the submitted values, not the response, so they
			// carry the edits. is_major is not one of the form's HTTP keys, so it comes from the
			// old detail. cli_id falls back to the old one when the map lacks it.
			jo = new JSONObject(mapValues);
			ClientManageContactsDetailActivity.ContactsDetail old = event.findParam(ClientManageContactsDetailActivity.ContactsDetail.class);
			jo.put("is_major", old.is_major);
			if(jo.has("cli_id") == false){
				jo.put("cli_id", old.cli_id);
			}
			
			// Return order after the response cli_id: the old cli_id, the rebuilt ContactsDetail,
			// then the Adb.
			event.addReturnParam(old.cli_id);
			event.addReturnParam(JsonParseUtils.buildObject(ClientManageContactsDetailActivity.ContactsDetail.class, jo));
			event.addReturnParam(new ClientAddressBooksActivity.Adb(jo));
			
			event.setSuccess(true);
		}
	}
}
