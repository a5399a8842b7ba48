/*
 * Goods permission holder of type "goods_auth" whose is_show_warehouse flag JsonParseUtils fills
 * from the given JSON.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

public class GoodsAuth extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public boolean is_show_warehouse;

	public GoodsAuth(JSONObject jo) {
		super("goods_auth");
		JsonParseUtils.parse(jo, this);
	}
	
}
