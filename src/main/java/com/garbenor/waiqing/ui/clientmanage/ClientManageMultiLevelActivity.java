/*
 * Multi-level picker for one client type field, driven by the TypeInfo passed as "type_info".
 * onCreate registers a GetRunner under HTTP_ClientManageTypeGet, which posts an id under the
 * field's key to mTypeInfo.mUrl and parses the "list" array into Type items. The items are shown
 * without avatars. Type reports istype through isDept, and both single select and the OK button
 * end in handleChooseResult(true).
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleItemBaseRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.TypeInfo;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientManageMultiLevelActivity extends BaseUserMultiLevelActivity{

	private static class GetRunner extends SimpleItemBaseRunner{

		private final String mHttpKey;
		
		public GetRunner(String url, Class<?> itemClass,String httpKey) {
			super(url, itemClass);
			mHttpKey = httpKey;
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			// The first event parameter is the id whose entries are fetched, sent under mHttpKey.
			String id = (String) event.getParamAtIndex(0);

			RequestParams rp = new RequestParams();
			rp.add(mHttpKey, id);

			JSONObject jo = doPost(event, mUrl, rp);
			// setSuccess is reached only when the post and the parsing did not throw; the parsed
			// list becomes the event's return parameter.
			event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", mItemClass));
			
			event.setSuccess(true);
		}
		
	}
	
	public static class Type extends BaseUser{

		private static final long serialVersionUID = 1L;
		/**
		 * The id is read separately with getString, which throws JSONException when "id" is
		 * missing.
		 */
		boolean istype;
		String name;
		
		public Type(JSONObject jo) throws JSONException {
			super(jo.getString("id"));
			JsonParseUtils.parse(jo, this);
			// Copies the parsed name into the base field mName; setName below keeps both copies in
			// step.
			mName = name;
		}

		@Override
		public boolean isDept(){
			return istype;
		}

		@Override
		public String getName(){
			return name;
		}

		@Override
		public void setName(String name) {
			super.setName(name);
			this.name = name;
		}
		
		@Override
		public String getInfo() {
			return "";
		}
		
	}
	
	private TypeInfo mTypeInfo;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, and dereferenced later in onCreate and in isMultiSelect, so
		// the extra is required.
		mTypeInfo = (TypeInfo) getIntent().getSerializableExtra("type_info");
		super.onCreate(savedInstanceState);
		setNoResultText(getString(R.string.clientmanage_client_field_no_result,mTextViewTitle.getText()));

        handleInputData();
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageTypeGet, 
				new GetRunner(mTypeInfo.mUrl, Type.class, "/clientele/gettype".equals(mTypeInfo.mUrl) ? "type_id" : mTypeInfo.mFindHttpKey));
	}
	
	@Override
	protected BaseUserActivity.BaseUserAdapter onCreateUserAdapter() {
		BaseUserActivity.BaseUserAdapter adapter = super.onCreateUserAdapter();
		adapter.setShowAvatar(false);
		return adapter;
	}
	
	@Override
	protected int getExcuteEventCode() {
		return WQEventCode.HTTP_ClientManageTypeGet;
	}

	@Override
	public Class<?> getItemClass() {
		return Type.class;
	}
	
	@Override
	protected void onHandleSingleSelect() {
		handleChooseResult(true);
	}
	@Override
	public boolean isChooseBarImageMode() {
		return false;
	}

	@Override
	protected void onOKBtnClick(View v) {
		handleChooseResult(true);
	}

	@Override
	protected boolean isNoItem(BaseUser user) {
		String name = user.getName();
		// An entry whose name equals the clientmanage_no string is treated as the "no" choice.
		return XApplication.getApplication().getString(R.string.clientmanage_no).equals(name);
	}
	@Override
	protected int initLeftWidth() {
		return SystemUtils.dipToPixel(this, 125);
	}

	@Override
	protected boolean isMultiSelect() {
		// Multi-select is used only when the type info allows it and WUtils.isFromFind is false.
		return mTypeInfo.mMultiSelect && !WUtils.isFromFind(this);
	}
	
	
}
