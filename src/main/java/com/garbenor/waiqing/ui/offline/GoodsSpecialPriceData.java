/*
 * Offline special-price row for XDB with cli_id and mer_id as ext fields; the base constructor
 * takes the JSON first, then JsonParseUtils fills those two fields.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

@XDBImplementation
public class GoodsSpecialPriceData extends OfflineBaseData{

	private static final long serialVersionUID = 1L;
	@XDBAnnotation(extField = true)
	String cli_id;
	@XDBAnnotation(extField = true)
	String mer_id;

	public GoodsSpecialPriceData(JSONObject jo) throws JSONException {
		super(jo);
		JsonParseUtils.parse(jo, this);
	}

}
