/*
 * Holds the store-row fields shared by store screens, filled from JSON by JsonParseUtils limited
 * to StoreBaseItem's own fields. update runs the same parse on an existing object, which lets
 * StoreActivity merge a report response into a row already on screen.
 */
package com.garbenor.waiqing.ui.store;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBaseItem extends IDObject{
	
	private static final long serialVersionUID = 1L;

	public String cli_id;
	public String cli_name;
	public String cli_location;
	public double cli_lng;
	public double cli_lat;
	public String lost_remark;
	public int order_num;
	public int arrival_num;
	public int photo_num;

	public int storage_num;
	public int daysale_num;
	public int return_num;
	public int date_num;
	public int exhibit_num;
	public int compete_num;
	public int summa_num;
	
	public long last_lost_time;
	public long arrive_shop_time;
	public long leave_shop_time;
	
	
	public String status;
	
	// status 1 未拜访，2已拜访，3未拜访但有流失拜访
	
	public StoreBaseItem(String id) {
		super(id);
	}

	public StoreBaseItem(JSONObject jo) throws JSONException {
		// The id comes from "id", or an empty string when that key is absent.
		super(jo.has("id") ? jo.getString("id") : "");
		JsonParseUtils.parse(jo, this,StoreBaseItem.class);
	}
	
	public void update(JSONObject jo){
		JsonParseUtils.parse(jo, this,StoreBaseItem.class);
	}

}
