/*
 * Holds one patrol report record parsed from JSON, and gives a short display text for it. The id
 * comes from the "id" key and the other public fields are filled by JsonParseUtils.
 */
package com.garbenor.waiqing.ui.report;

import android.text.TextUtils;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PatrolReportInfo extends IDObject {
	private static final long serialVersionUID = 1L;
	public int date_num;
	public int exhibit_pics_num;
	public String exhibit_id;
	public String exhibit_area;
	public String exhibit_remark;
	public String exhibit_cost;
	public String compete_name;
	public String compete_id;
	public String summa_id;
	public String summa_text;
	public String photo_id;
	public String order_num;
	public String order_price;
	public String daysale_product_price;
	public int storage_num;
	public int return_num;
	public int arrival_num;
	public int photo_photo_num;

	public PatrolReportInfo(JSONObject jo) throws JSONException {
		// getString throws JSONException when "id" is missing, so a record cannot be built without
		// one.
		super(jo.getString("id"));
		JsonParseUtils.parse(jo, this, PatrolReportInfo.class);
	}
	
	/**
	 * Parses again into the same object, so it goes through the same field parsing as the
	 * constructor without reading "id".
	 */
	public void update(JSONObject jo) {
		JsonParseUtils.parse(jo, this, PatrolReportInfo.class);
	}
	
	/**
	 * Picks the first present value in the order picture count, cost, area, remark. With
	 * exhibit_pics_num 3 it returns the photo string, then "3", then the zhang string; with no
	 * pictures and cost "50" it returns "50". It returns null when none are set.
	 */
	public String getDisplayShow() {
		if (exhibit_pics_num > 0) {
			return WUtils.getString(R.string.photo) + exhibit_pics_num + WUtils.getString(R.string.zhang);
		} else if (!TextUtils.isEmpty(exhibit_cost)) {
			return exhibit_cost;
		} else if (!TextUtils.isEmpty(exhibit_area)) {
			return exhibit_area;
		} else if (!TextUtils.isEmpty(exhibit_remark)) {
			return exhibit_remark;
		} else {
			return null;
		}
	}
}
