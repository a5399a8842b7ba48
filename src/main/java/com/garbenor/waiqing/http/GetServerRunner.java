/*
 * Resolves a company name to its ServerInfo by posting com_name to the URL from
 * WUtils.getServerURL, and replaces the error handling for that response.
 */
package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONObject;

public class GetServerRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String com_name = (String)event.getParamAtIndex(0);
		RequestParams params = new RequestParams();
		params.add("com_name", com_name);
		JSONObject jo = doPost(event, WUtils.getServerURL(), params);
		ServerInfo si = new ServerInfo(jo);
		event.addReturnParam(si);
		event.setSuccess(true);
	}

	@Override
	protected void onHandleXError(JSONObject jo) throws Exception {
		// A response without errorid is left alone, and nothing is thrown.
		if(jo.has("errorid")){
			int errorid = jo.getInt("errorid");
			String error = null;
			if(jo.has("error")){
				error = jo.getString("error");
			}
			// For 11001 the error text is shown and the login-launched event runs. If the login
			// screen is open, the error is thrown to it; otherwise logout and a new login task are
			// posted to the main thread, and this method returns without throwing.
			if(errorid == 11001){
				ToastManager.getInstance(XApplication.getApplication()).show(error);
				AndroidEventManager.getInstance().runEvent(EventCode.LoginActivityLaunched);
				if(LoginActivity.isRunning){
					throw new XHttpException(errorid,error);
				}else{
					XApplication.getMainThreadHandler().post(new Runnable() {
						@Override
						public void run() {
							WQApplication.logout();
							LoginActivity.launchNewTask(XApplication.getApplication());
						}
					});
				}
			}else if(errorid == 11002){
				// 11002 is thrown with an empty message; every other code carries the server's
				// error text, which is null when the response has no error field.
				throw new XHttpException(errorid, "");
			}else if(errorid == 11003){
				throw new XHttpException(errorid, error);
			}else{
				throw new XHttpException(errorid,error);
			}
		}
	}

	

}
