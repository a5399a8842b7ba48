/*
 * Fill screen for creating or editing a sale report. createGroup builds one menu group per report,
 * with a count row under the id "product_sale", a price row and a remark. Count edits flow back
 * into Sale.product_sale through onCountChange and setCount. genReport reads the count again
 * before sending, and genEachData writes it into the JSON under the same key.
 */
package com.garbenor.waiqing.ui.report.sale;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.GoodsInfoItemAdapter;
import com.garbenor.waiqing.ui.report.MenuGroup;
import com.garbenor.waiqing.ui.report.PriceInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONObject;

public class SaleFillActivity extends ReportFillActivity implements GoodsInfoItemAdapter.OnCountChangeListener{
	
	/**
	 * One key serves as the count row id, the amount HTTP key and the JSON field name.
	 */
	final String PRODUCT_SALE_ID = "product_sale";
	
	int mInfoItemStoreSaleId;
	int mInfoItemStorePriceId;
	int mInfoItemMerchandiseId;
	int mInfoItemProductSaleId;
	int mInfoItemProductPriceId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Add and modify go to separate endpoints, each under its own event code.
		initEventRunner(WQEventCode.HTTP_ReportSaleAdd,WQEventCode.HTTP_ReportSaleModify,
				new ReportAddRunner("/reportups/daysaleadd"),
				new ReportModifyRunner("/reportedit/daysaleedit"));
	}
	
	@Override
	protected String getMinCount() {
		return "0";
	}
	@Override
	protected MenuGroup createGroup(ReportFillActivity.Report r) {
		Sale s = (Sale)r;
		// The Sale is handed to the adapter, so getReport later returns this same object for
		// updates.
		GoodsInfoItemAdapter adapter = new GoodsInfoItemAdapter(s.mer_id,s,0,99999);
		adapter.setListener(this);
		GoodsInfoItemAdapter.Menu sale = new GoodsInfoItemAdapter.Menu(PRODUCT_SALE_ID, s.getDeclaredGoods(),String.valueOf(s.product_sale));
		adapter.addItem(sale);
		
		if( !TextUtils.isEmpty(s.product_price)){
			// Formats a stored price before it becomes both the row text and the initial
			// FindResult.
			s.product_price = WUtils.formatPrice(s.product_price);
		}
		adapter.addItem(mInfoItemProductPriceId,s.product_price,R.color.must_fit_light,true);
		// The price row is registered under its label, and its value is sent as "product_price".
		registerAllOfGroupItem(getString(mInfoItemProductPriceId), adapter,
				new FillActivity.SimpleFillFindResultToHttpValueProvider("product_price"),
				new FindActivity.FindResult(s.product_price, s.product_price), new PriceInfoItemLaunchProvider(),false);
		addRemarkItem(adapter,r);
		return new MenuGroup(this, adapter);
	}
	@Override
	public void onCountChange(GoodsInfoItemAdapter.Menu menu, GoodsInfoItemAdapter adapter) {
		// Parses the count row text and stores it on the adapter's Sale, keeping the report in
		// step with what is shown.
		float amount = WUtils.safeParseFloat(menu.mInfo.toString()); 
		Sale s = (Sale)adapter.getReport();
		s.product_sale = amount;
	}
	@Override
	protected void setCount(GoodsInfoItemAdapter adapter, String count) {
		super.setCount(adapter, count);
		GoodsInfoItemAdapter.Menu menu = adapter.findMenuById(PRODUCT_SALE_ID);
		// Writes the new count into the row, then syncs it to the report the same way a manual
		// edit would.
		menu.mInfo = count;
		onCountChange(menu, adapter);
	}
	@Override
	protected String getAmountHttpKeyName() {
		return PRODUCT_SALE_ID;
	}
	@Override
	protected ReportFillActivity.Report genReport(MenuGroup group) {
		Sale sale = (Sale)group.getAdapter().getReport();
		// Reads the count from the row text again at submission, so the report carries the latest
		// shown value.
		float amount = WUtils.safeParseFloat(String.valueOf(group.getAdapter().findMenuById(PRODUCT_SALE_ID).mInfo));
		sale.product_sale = amount;
		return sale;
	}
	@Override
	protected JSONObject genEachData(ReportFillActivity.Report r) {
		JSONObject jo = super.genEachData(r);
		Sale sale = (Sale)r;
		try{
			jo.put(PRODUCT_SALE_ID, sale.product_sale);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}
	@Override
	protected void updateGroupItem(GoodsInfoItemAdapter adapter,InfoItemAdapter.InfoItem ii, FindActivity.FindResult result) {
		if(ii.equalTextId(mInfoItemProductPriceId) && !TextUtils.isEmpty(result.showString)){
			// A price typed with a trailing dot, such as "12.", becomes "12.00" before formatPrice
			// runs.
			if(result.showString.endsWith(".")){
				result.showString += "00";
			}
			result.showString = WUtils.formatPrice(result.showString);
		}
		super.updateGroupItem(adapter, ii, result);
	}
	@Override
	protected void initParams() {
		super.initParams();
		
		// createGroup reads mInfoItemProductPriceId, so these ids must be set before a group is
		// built.
		mInfoItemStoreSaleId = R.string.report_sale_store_sale;
		mInfoItemStorePriceId = R.string.report_sale_store_price;
		mInfoItemMerchandiseId = R.string.report_sale_merchandise;
		mInfoItemProductSaleId = R.string.report_sale_product_sale;
		mInfoItemProductPriceId = R.string.report_sale_product_price;
		
		
	}

	@Override
	protected ReportFillActivity.Report createDefaultItem() {
		// A blank Sale with id "default" is the starting item for a new report.
		return new Sale("default");
	}
	
	
}
