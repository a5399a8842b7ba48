package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

/**
 * Writes a new remark on a client, or edits one of the user's remarks. Submitting pushes
 * HTTP_ClientManageAddRemark (client id, text) or HTTP_ClientManageUpsertRemark (client id, text,
 * remark id); both return the saved ClientManageRemark, and the screen closes on success.
 */
public class ClientManageRemarkFillActivity extends XBaseActivity{
	
	private EditText mEditText;
	private String mClientId;
	private String mRemarkId;
	
	/**
	 * @param remarkId null to write a new remark
	 * @param remark the text to start with, may be null
	 */
	public static void launch(Activity activity,String title,String clientId,String remarkId,String remark){
		Intent i = new Intent(activity, ClientManageRemarkFillActivity.class);
		i.putExtra("title", title);
		i.putExtra("id", clientId);
		i.putExtra("rid", remarkId);
		i.putExtra("remark", remark);
		activity.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClientId = getIntent().getStringExtra("id");
		mRemarkId = getIntent().getStringExtra("rid");
		
		WUtils.initBottomTabUI(this);
		mEditText = (EditText)findViewById(R.id.et);
		String remark = getIntent().getStringExtra("remark");
		if(!TextUtils.isEmpty(remark)){
			mEditText.setText(remark);
			mEditText.setSelection(mEditText.length());
		}
		registerEditTextForClickOutSideHideIMM(mEditText);
		WUtils.setSoftInputVisibleAndResize(this);
		addTextButtonInTitleRight(R.string.submit);
		
		UpsertRemarkRunner runner = new UpsertRemarkRunner();
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageAddRemark, runner);
		mEventManager.registerEventRunner(WQEventCode.HTTP_ClientManageUpsertRemark, runner);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getIntent().getStringExtra("title");
		ba.mActivityLayoutId = R.layout.activity_edit;
		ba.mAddBackButton = true;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		String remark = SystemUtils.getTrimText(mEditText);
		if(TextUtils.isEmpty(remark)){
			mToastManager.show(R.string.no_fill);
			return;
		}
		if(TextUtils.isEmpty(mRemarkId)){
			pushEventSuccessFinish(WQEventCode.HTTP_ClientManageAddRemark, R.string.toast_add_success, 
					mClientId, remark);
		}else{
			pushEventSuccessFinish(WQEventCode.HTTP_ClientManageUpsertRemark, R.string.toast_modify_success, 
					mClientId, remark, mRemarkId);
		}
	}
	
	/**
	 * Params: client id, text and, for an edit, the remark id. Returns the saved remark; what the
	 * reply leaves out is taken from the request.
	 */
	private static class UpsertRemarkRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String)event.getParamAtIndex(0);
			String remark = (String)event.getParamAtIndex(1);
			String rid = event.getParams().length > 2 ? (String)event.getParamAtIndex(2) : null;
			RequestParams params = new RequestParams();
			params.add("id", id);
			params.add("remark", remark);
			if(!TextUtils.isEmpty(rid)){
				params.add("rid", rid);
			}
			JSONObject jo = doPost(event, URLUtils.ClientManageUpsertRemark, params);
			long now = XApplication.getFixSystemTime() / 1000;
			if(!jo.has("id")){
				jo.put("id", TextUtils.isEmpty(rid) ? String.valueOf(now) : rid);
			}
			if(!jo.has("remark")){
				jo.put("remark", remark);
			}
			if(!jo.has("time")){
				jo.put("time", now);
			}
			if(!jo.has("uid")){
				jo.put("uid", IMKernel.getLocalUser());
			}
			event.addReturnParam(new ClientManageRemark(jo));
			event.setSuccess(true);
		}
	}
}
