/*
 * Plugin that waits for the end of the HTTP_Login event. On success it records unusual code 7, and
 * also code 8 on the first successful login. It then opens MainActivity and finishes the host
 * activity. A failed login is ignored here.
 */
package com.garbenor.waiqing.activity;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XBaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.locate.UnusualManager;

public class LoginFinishPlugin extends ActivityPlugin<XBaseActivity> implements XBaseActivity.ActivityEventHandler{

	@Override
	public void setActivity(XBaseActivity activity) {
		super.setActivity(activity);
		// The handler is registered when the plugin is attached to its activity.
		activity.registerActivityEventHandlerEx(WQEventCode.HTTP_Login, this);
	}
	
	@Override
	public void onHandleEventEnd(Event event, XBaseActivity activity) {
		if(event.isSuccess()){
			UnusualManager.addUnusual(7);
			// The "install" flag is set once, so code 8 is recorded only on the first successful
			// login.
			if(!SharedPreferenceDefine.getBooleanValue("install", false)){
				SharedPreferenceDefine.setBooleanValue("install", true);
				UnusualManager.addUnusual(8);
			}
			SystemUtils.launchActivity(activity, MainActivity.class);
			activity.finish();
		}
	}

}
