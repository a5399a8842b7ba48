/*
 * Offline goods-type row for XDB holding name and pid as ext fields; OfflineBaseData reads the
 * JSON first, then JsonParseUtils copies those two fields from it.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

@XDBImplementation(extField=true)
public class GoodsOfflineTypeData extends OfflineBaseData{

	private static final long serialVersionUID = 1L;
	@XDBAnnotation(extField = true)
	String name;
	@XDBAnnotation(extField = true)
	String pid;
	
	
	public GoodsOfflineTypeData(JSONObject jo) throws JSONException {
		super(jo);
		JsonParseUtils.parse(jo, this);
	}

}
