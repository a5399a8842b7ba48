/*
 * Offline purchase stock row for XDB: OfflineBaseData takes the JSON first, then JsonParseUtils
 * fills cli_id and pid. The download handler filters and counts its tables on cli_id.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

@XDBImplementation(extField = true)
public class GoodsPurchaseOfflineData extends OfflineBaseData{
	
	private static final long serialVersionUID = 1L;
	@XDBAnnotation(extField = true)
	public String cli_id;
	@XDBAnnotation(extField = true)
	public String pid;
	
	public GoodsPurchaseOfflineData(JSONObject jo) throws JSONException {
		super(jo);
		JsonParseUtils.parse(jo, this);
	}

}
