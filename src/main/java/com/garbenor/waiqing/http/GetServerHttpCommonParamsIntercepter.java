/*
 * Turns relative request paths into full URLs on the company's server and adds the company id from
 * the application's server info.
 */
package com.garbenor.waiqing.http;

import android.text.TextUtils;
import com.garbenor.core.http.XHttpRunner;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.StringIdException;
import com.garbenor.core.http.HttpCommonParamsIntercepter;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing_dichan.R;

public class GetServerHttpCommonParamsIntercepter implements HttpCommonParamsIntercepter{
	
	@Override
	public String onInterceptAddCommonParams(Event event, String url,
			RequestParams requestParams) throws Exception {
		// URLs that already start with http are returned unchanged and get no com_id.
		if(!url.startsWith("http")){
			// The flag is false only for the login and update-check events.
			ServerInfo si = WQApplication.requestGetServerInfo(event.getEventCode() != WQEventCode.HTTP_Login
					&& event.getEventCode() != WQEventCode.HTTP_CheckUpdate);
			if(si == null){
				// Without server info, the request is aborted with the disconnect message.
				throw new StringIdException(R.string.toast_disconnect);
			}else{
				// A com_id the caller already set is kept.
				if(TextUtils.isEmpty(XHttpRunner.getUrlParams(requestParams, "com_id"))){
					requestParams.add("com_id", si.com_id);
				}
				if(!url.startsWith("http")){
					// The path is appended to the server base, so "/index/info" becomes the server
					// url followed by "/index/info".
					url = si.url + url;
				}
			}
		}
		return url;
	}
	
}
