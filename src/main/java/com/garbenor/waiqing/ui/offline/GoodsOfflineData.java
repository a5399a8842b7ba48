/*
 * Offline goods row for XDB, with the class and its pid, name and barcode fields marked as ext
 * fields; the base constructor consumes the JSON before JsonParseUtils fills these fields.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

@XDBImplementation(extField = true)
public class GoodsOfflineData extends OfflineBaseData{

	private static final long serialVersionUID = 1L;
	
	@XDBAnnotation(extField = true)
	String pid;
	@XDBAnnotation(extField = true)
	String name;
	@XDBAnnotation(extField = true)
	String barcode;

	public GoodsOfflineData(JSONObject jo) throws JSONException {
		super(jo);
		JsonParseUtils.parse(jo, this);
	}
	
}
