package com.garbenor.waiqing;

import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.StringIdException;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpResultErrorHandler;
import com.garbenor.core.module.ActivityPauseListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

/**
 * Forwards activity resume and pause to the analytics session calls, and reports server-error
 * responses as a custom "server_error" event.
 */
public class UmengManager implements ActivityResumeListener,ActivityPauseListener,HttpResultErrorHandler{
	
	public UmengManager(){
	}

	/**
	 * onResume and onPause must both be called for each activity, or session lengths are not
	 * recorded.
	 */
	@Override
	public void onActivityResume(BaseActivity activity) {
		MobclickAgent.onResume(activity);
	}

	@Override
	public void onActivityPause(BaseActivity activity) {
		MobclickAgent.onPause(activity);
	}

	@Override
	public void onHandleHttpResultError(Event evt, String httpAddress,
			RequestParams requestParams, String strResult, Exception e) {
		// Only errors that carry the generic server-error string resource are reported, and other
		// failures are ignored.
		if(e instanceof StringIdException){
			if(((StringIdException)e).getStringId() == R.string.toast_server_error){
				// Reporting is best-effort: any failure while building or sending the event is
				// swallowed, so it can never break the error handling that called it.
				try{
					HashMap<String, String> hash = new HashMap<String, String>();
					hash.put("account", SharedPreferenceDefine.getStringValue("httpuser", ""));
					StringBuilder sb = new StringBuilder();
					sb.append(httpAddress).append(" post params:").append(requestParams.toString());
					// Report values are cut to at most 128 bytes
					byte[] bytes = sb.toString().getBytes();
					hash.put("url", new String(bytes, 0, Math.min(bytes.length, 128)));
					// A null strResult throws here, and the catch below then drops the event
					// silently.
					bytes = strResult.getBytes();
					hash.put("ret", new String(bytes, 0, Math.min(bytes.length, 128)));
					MobclickAgent.onEvent(XApplication.getApplication(), "server_error", hash);
				}catch(Throwable ex){}
			}
		}
	}
}
