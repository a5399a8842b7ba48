/*
 * Adds the current user to each request's parameters and returns the URL unchanged.
 */
package com.garbenor.waiqing.http;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.http.HttpCommonParamsIntercepter;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.WQEventCode;

public class UserHttpCommonParamsIntercepter implements HttpCommonParamsIntercepter{

	@Override
	public String onInterceptAddCommonParams(Event event, String url,
			RequestParams requestParams) throws Exception {
		
		String strUser = IMKernel.getLocalUser();
	    // When IM has no local user, the saved user preference is used instead, except for login
	    // requests.
	    if(TextUtils.isEmpty(strUser) && event.getEventCode() != WQEventCode.HTTP_Login) {
	    	strUser = SharedPreferenceDefine.getStringValue("user", null);
	    }
	    // If no user is found, the parameter is left out.
	    if(!TextUtils.isEmpty(strUser)) {
           requestParams.add("user", strUser);
	    }
		return url;
	}

}
