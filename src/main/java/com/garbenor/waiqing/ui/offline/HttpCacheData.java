/*
 * Holds a cached HTTP response as JSON text, stored in XDB under an id.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;

public class HttpCacheData extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public HttpCacheData(String id,String json) {
		super(id);
		mJson = json;
	}
	
	String mJson;
}
