/*
 * Offline price-level row for XDB: the OfflineBaseData constructor takes the JSON first, then
 * JsonParseUtils copies mer_id, cli_level_id and name, each marked as an XDB ext field.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

@XDBImplementation
public class GoodsLevelPriceData extends OfflineBaseData{

	private static final long serialVersionUID = 1L;
	
	@XDBAnnotation(extField = true)
	String mer_id;
	@XDBAnnotation(extField = true)
	String cli_level_id;
	@XDBAnnotation(extField = true)
	String name;

	public GoodsLevelPriceData(JSONObject jo) throws JSONException {
		super(jo);
		JsonParseUtils.parse(jo, this);
	}

}
