/*
 * Screen for choosing the people a report function applies to. It registers a runner that fetches
 * the branch list and another that posts to /workreport/setuser. Both send a type derived from the
 * current function id. Pressing OK pushes the set event with a success message and the built
 * parameters. Picked users are built as WorkReportUser objects from uid, name and a department
 * flag.
 */
package com.garbenor.waiqing.ui.workreport;

import android.os.Bundle;
import android.view.View;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.BaseUserSetupActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class SetupWorkReportPeopleActivity extends BaseUserSetupActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(getExcuteEventCode(), new WorkReportActivity.GetRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_WorkReportSetUser, new BaseUserSetupActivity.SetRunner("/workreport/setuser"));
	}
	@Override
	protected int getExcuteEventCode() {
		return WQEventCode.HTTP_WorkReportBranch;
	}
	@Override
	protected void onOKBtnClick(View v) {
		pushEventSuccessFinish(WQEventCode.HTTP_WorkReportSetUser, R.string.clientmanage_set_success, buildHttp());
	}
	@Override
	public HashMap<String, String> buildHttpValues() {
		HashMap<String, String> values = super.buildHttpValues();
		values.put("type", getType());
		values.put("is_set", "1");
		return values;
	}
	
	@Override
	public Class<?> getItemClass() {
		return WorkReportActivity.WorkReportUser.class;
	}

	@Override
	protected HashMap<String, String> buildHttp() {
		HashMap<String, String> mapValues = super.buildHttp();
		mapValues.put("type", getType());
		return mapValues;
	}
	protected String getType(){
		return WorkReportUtils.funIdToHttpType(WUtils.getFunId(this));
	}
	@Override
	public WorkReportActivity.WorkReportUser buildUser(String id, String name,boolean bDept) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("uid", id);
			jo.put("name", name);
			// The department flag is sent as "1" or "0". If building the user throws, the error is
			// printed and null is returned.
			jo.put("isdept", bDept ? "1" : "0");
			return new WorkReportActivity.WorkReportUser(jo);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
