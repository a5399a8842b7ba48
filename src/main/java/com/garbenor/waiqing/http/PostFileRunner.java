package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.io.File;

import org.json.JSONObject;

/**
 * Uploads one file: params are the file type ("image") and the local path. Returns the file's
 * url, then its thumbnail url (as XUploadFileHelper reads them).
 */
public class PostFileRunner extends XHttpRunner{

	public static final String URL = "/index/upload";

	@Override
	public void onEventRun(Event event) throws Exception {
		String type = (String)event.getParamAtIndex(0);
		String path = (String)event.getParamAtIndex(1);
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("file", new File(path));
		JSONObject jo = doPost(event, URL, params);
		event.addReturnParam(jo.getString("url"));
		event.addReturnParam(jo.optString("thumb"));
		event.setSuccess(true);
	}
}
