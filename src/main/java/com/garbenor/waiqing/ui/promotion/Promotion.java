/*
 * Holds a promotion parsed from server JSON, plus its summary block parsed from the same JSON
 * object. A display string for the time range is built once in the constructor, and list screens
 * read it through getShowTime.
 */
package com.garbenor.waiqing.ui.promotion;

import android.text.TextUtils;

import com.garbenor.core.IDObject;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion extends IDObject {

	private static final long serialVersionUID = 1L;

	public String name;
	public String explain;
	public String uid;
	public String uname;
	public String charge_uid;
	public String charge_uname;
	public String budget;
	public long start_time;
	public long end_time;
	/**
	 * Compared against the locally stored read id to decide whether the "has new" badge shows in
	 * the inspection list.
	 */
	public long max_id;
	
	public int status;
	
	public boolean promotion_edit;//false则不能再编辑
	public int check_num;
	
	@JsonAnnotation(listItem=String.class)
	public List<String> pics = new ArrayList<String>();
	
	public PromotionSummary mSummary;
	
	public String mTimeShow;
	
	/**
	 * The "id" key is required: getString throws JSONException when it is missing, so construction
	 * fails instead of producing an object with no id.
	 */
	public Promotion(JSONObject jo)throws JSONException{
		super(jo.getString("id"));
		JsonParseUtils.parse(jo, this);
		mSummary = new PromotionSummary(jo);
		
		// The times are multiplied by 1000 for the same-year check, which takes milliseconds; the
		// raw values go to the formatter. When both ends fall in the same year, the end date uses
		// the month-day pattern instead of the full year-month-day pattern.
		if(DateUtils.isInSameYear(start_time*1000, end_time*1000)){
			mTimeShow = DateFormatUtils.format(start_time, DateFormatUtils.getDotYMd())+"~"+DateFormatUtils.format(end_time, DateFormatUtils.getDotMd());
		}else{
			mTimeShow = DateFormatUtils.format(start_time, DateFormatUtils.getDotYMd())+"~"+DateFormatUtils.format(end_time, DateFormatUtils.getDotYMd());
		}
	}
	
	public String getShowTime(){
		return mTimeShow;
	}
	
	public static class PromotionSummary extends IDObject{

		private static final long serialVersionUID = 1L;

		public PromotionSummary(String id){
			super(id);
		}
		
		/**
		 * Reads from the same JSON object as the enclosing Promotion, so the summary shares the
		 * promotion's "id" and its fields sit at the same level.
		 */
		public PromotionSummary(JSONObject jo) throws JSONException{
			super(jo.getString("id"));
			JsonParseUtils.parse(jo, this, PromotionSummary.class);
		}
		
		public String summary;
		
		@JsonAnnotation(listItem=String.class)
		public List<String> summary_pics = new ArrayList<String>();

		public String sale_info;
		public boolean summary_edit;
		public String sale_price;
		public String promotion_price;
		public String largess_info;
		public boolean has_fill;//是否填写
		
		/**
		 * Returns "0" for null or empty values, so callers can show or parse a price without a
		 * null check.
		 */
		public String getSale_price() {
			return TextUtils.isEmpty(sale_price)?"0":sale_price;
		}
		public String getPromotion_price() {
			return TextUtils.isEmpty(promotion_price)?"0":promotion_price;
		}
		
	}
	
	
}
