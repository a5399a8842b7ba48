/*
 * Lets the user choose which users and departments appear in the client-visit view, and submits
 * that choice to /visit/setuser. Candidates are loaded through the branch runner borrowed from
 * ClientVisitUserActivity. Each choice is modeled as a ClientVisitUser built from a small JSON
 * object, and the submitted request adds an is_set flag to the base class's values.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;
import android.view.View;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.BaseUserLookActivity;
import com.garbenor.waiqing.ui.BaseUserSetupActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class ClientVisitSetupActivity extends BaseUserSetupActivity{

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Serves events with the code from getExcuteEventCode using the /visit/branch listing
		// runner.
		mEventManager.registerEventRunner(getExcuteEventCode(),
				new ClientVisitUserActivity.GetRunner());
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientVisitSetUser, 
				new SetRunner("/visit/setuser"));
	}
	
	@Override
	protected int getExcuteEventCode() {
		return WQEventCode.HTTP_WorkReportBranch;
	}

	@Override
	protected void onOKBtnClick(View v) {
		// Sends the set-user request built from buildHttpValues and passes the success message
		// resource along with it.
		pushEventSuccessFinish(WQEventCode.HTTP_ClientVisitSetUser, R.string.clientmanage_set_success, buildHttp());
	}
	
	@Override
	public HashMap<String, String> buildHttpValues() {
		HashMap<String, String> map = super.buildHttpValues();
		// Marks the request as a setup submission and overwrites any is_set value the base map
		// already held.
		map.put("is_set", "1");
		return map;
	}

	@Override
	public Class<?> getItemClass() {
		return ClientVisitUserActivity.ClientVisitUser.class;
	}
	
	@Override
	public BaseUserLookActivity.BaseUserLook buildUser(String id, String name, boolean bDept) {
		// Builds the minimal JSON a ClientVisitUser is parsed from, with isdept stored as the
		// string "1" or "0".
		JSONObject jo = new JSONObject();
		try{
			jo.put("uid", id);
			jo.put("name", name);
			jo.put("isdept", bDept?"1":"0");
			return new ClientVisitUserActivity.ClientVisitUser(jo);
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when building or parsing the JSON throws, so the caller gets no user for
		// that id.
		return null;
	}
}
