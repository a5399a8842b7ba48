package com.garbenor.waiqing.ui.report.order;

import com.garbenor.core.XApplication;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A whole order: the client, warehouse, receipt and approval data shared by its goods lines, and
 * the lines themselves in data. Filled from the JSON keys of the same name; "data" may be an
 * array or a string holding one.
 */
public class OrderCfy extends ReportFillActivity.Report{

	private static final long serialVersionUID = 1L;
	
	public String cli_name;
	public String total_num;
	public String total_price;
	/**
	 * Approval status: "1" approved, "2" waiting, "3" rejected; null when there is none.
	 */
	public String status;
	/**
	 * Verify status: "0" rejected, "1" verified, "2" waiting; null when there is none.
	 */
	public String is_verify;
	/**
	 * 1: the order has been shipped.
	 */
	public int is_shipment;
	public String war_id;
	public String war_name;
	public String consignee;
	public String consignee_address;
	public String consignee_phone;
	public String express_num;
	public String bind_name;
	public String approval_id;
	public String approval_name;
	
	@JsonAnnotation(listItem = Order.class)
	public List<Order> data = new ArrayList<Order>();
	
	public OrderCfy(String id) {
		super(id);
	}
	
	/**
	 * Without an "id" the order is a new one (id "default", as the fill screen uses).
	 */
	public OrderCfy(JSONObject jo) throws JSONException{
		super(jo.has("id") ? jo.getString("id") : "default");
		JsonParseUtils.parseAll(jo, this);
		if(data == null){
			data = new ArrayList<Order>();
		}
	}
	
	/**
	 * The receipt data; empty strings for missing parts.
	 */
	public ConsigneeFillActivity.Consignee getReceipt(){
		return new ConsigneeFillActivity.Consignee(
				consignee == null ? "" : consignee, 
				consignee_address == null ? "" : consignee_address, 
				consignee_phone == null ? "" : consignee_phone);
	}
	
	/**
	 * One line about the order: goods count and total, e.g. "共 3 件，合计 ￥12.00".
	 */
	public String getBriefInfo(){
		String num = total_num == null ? String.valueOf(data.size()) : total_num;
		return XApplication.getApplication().getString(R.string.report_order_total, 
				num, WUtils.formatPrice(total_price == null ? "0" : total_price));
	}
}
