/*
 * Keeps the check-in reminder alarms in step with login, user release, successful check-ins and
 * the two push settings. The constructor subscribes to HTTP_Daka events and config changes.
 * Scheduling and cancelling are handed to DakaUtils.
 */
package com.garbenor.waiqing.ui.daka;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.module.HttpLoginListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.im.IMConfigManager;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONObject;

public class DakaAlarmManager implements HttpLoginListener, UserReleaseListener, EventManager.OnEventListener, IMConfigManager.ConfigObserver {

	public DakaAlarmManager(){
		AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_Daka, this);
		IMConfigManager.getInstance().registerConfigObserver(this);
	}
	@Override
	public void onUserRelease(String userId) {
		DakaUtils.cancelAllDownDakaAlarm();
		DakaUtils.cancelAllUpDakaAlarm();
	}

	@Override
	public void onHttpLogined(Event event, JSONObject joRet) {
		DakaUtils.setDakaAlarm(joRet);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		// After a successful check-in, the follow-up alarms and their notifications are cleared
		// first. setDakaAlarm then cancels the main alarms itself and reschedules them from the
		// response.
		if(event.getEventCode() == WQEventCode.HTTP_Daka){
			if(event.isSuccess()){
				DakaUtils.cancelUpDakaAlarmSecond();
				DakaUtils.cancelDownDakaAlarmSecond();
				JSONObject jo = event.findReturnParam(JSONObject.class);
				DakaUtils.setDakaAlarm(jo);
			}
		}
	}
	@Override
	public void onConfigChanged(String key, String value) {
		if("push_clockin_up".equals(key)){
			if(IMConfigManager.toBoolean(value)){
				String dakaTimes = SharedPreferenceDefine.getStringValue("push_clockin_up", null);
				if(!TextUtils.isEmpty(dakaTimes)){
					DakaUtils.setDakaAlarmUp(WUtils.safeToJsonArray(dakaTimes));
				}
			}else{
				DakaUtils.cancelAllUpDakaAlarm();
			}
		}else if("push_clockin_down".equals(key)){
			if(IMConfigManager.toBoolean(value)){
				String dakaTimes = SharedPreferenceDefine.getStringValue("push_clockin_down", null);
				if(!TextUtils.isEmpty(dakaTimes)){
					DakaUtils.setDakaAlarmDown(WUtils.safeToJsonArray(dakaTimes));
				}
			}else{
				DakaUtils.cancelAllDownDakaAlarm();
			}
		}
	}
}
