/*
 * Logs in with an account and password, stores the login result and notifies login listeners.
 * Errors are handled differently depending on whether the login screen is showing.
 */
package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.stericson.RootTools.RootTools;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginRunner extends XHttpRunner{

	/**
	 * Kept in a field because onHandleXError receives only the JSON yet reports the account; it
	 * holds the last account this instance tried.
	 */
	private String login_account = "";
	
	@Override
	public void onEventRun(Event event) throws Exception {
		String account = (String)event.getParamAtIndex(0);
		String pwd = (String)event.getParamAtIndex(1);
		// The flag may be absent; parseLoginResult below treats null as true.
		Boolean auto = event.findParam(Boolean.class);
		
		// Only the MD5 hash goes to the server; the plain password is what IMKernel.login
		// receives.
		String encryptPwd = Encrypter.encryptByMD5(pwd);
		RequestParams params = new RequestParams();
		params.add("account",account);
		login_account = account;
		params.add("pwd",encryptPwd);
		params.add("phonemodel",SystemUtils.getPhoneModel());
		params.add("imsi", WUtils.getIMSI());
		params.add("is_auto", WUtils.booleanToHttpValue(auto,true));
		params.add("is_root", RootTools.isRootAvailable(false)?"1":"0");
		params.add("exp_type", WQSharedPreferenceDefine.getStringValue("exp_type",null));
		JSONObject jo = doPost(event, "/index/login", params);
		//登录成功
		String uid = jo.getString("uid");
		WQSharedPreferenceDefine.setStringValue("httpuser", account);
		// IM login runs only when the flag, with null treated as true, is false.
		if(!WUtils.getBooleanValue(auto, true)){
			IMKernel.login(uid, pwd);
		}
		LoginResult lr = new LoginResult(jo);
		WQApplication.parseLoginResult(lr,auto == null ? true : auto);
		
		// Listeners are notified only after parseLoginResult has stored the result.
		XApplication.getApplication().notifyHttpLogin(event, jo);
		
		event.addReturnParam(lr);
		event.setSuccess(true);
	}
	
	@Override
	protected void onHandleXError(JSONObject jo) throws Exception {
		// While the login screen is open, the error goes to the base handling unchanged.
		if(LoginActivity.isRunning){
			super.onHandleXError(jo);
		}else{
			// A response without errorid is ignored here.
			if(jo.has("errorid")){
				String error = null;
				if(jo.has("error")){
					error = jo.getString("error");
				}
				String errorid = jo.getString("errorid");
				// Codes 50000 and 30000 also go to the base handling. Any other code shows the
				// text, logs out, reopens login in a new task and reports a login_err analytics
				// event.
				if("50000".equals(errorid)
						|| "30000".equals(errorid)){
					super.onHandleXError(jo);
				}else{
					ToastManager.getInstance(XApplication.getApplication()).show(error);
					WQApplication.logout();
					XApplication.getMainThreadHandler().post(new Runnable() {
						@Override
						public void run() {
							LoginActivity.launchNewTask(XApplication.getApplication());
						}
					});
					// Every analytics failure, including Errors, is swallowed, so the
					// LoginActivityLaunched event below always runs.
					try{
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("account", login_account);
						map.put("errorid", errorid);
						if(error != null){
							map.put("error", error);
						}
						MobclickAgent.onEvent(XApplication.getApplication(), "login_err", map);
					}catch (Exception e) {
					}catch (Error e) {
					}
					AndroidEventManager.getInstance().runEvent(EventCode.LoginActivityLaunched);
				}
			}
		}
	}

	

}
