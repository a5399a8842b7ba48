/*
 * Sale report item that carries a sale count and a price string; setAll starts the count at 1 and
 * clears price and remark after copying the goods.
 */
package com.garbenor.waiqing.ui.report.sale;

import com.garbenor.waiqing.ui.report.Goods;
import com.garbenor.waiqing.ui.report.ReportFillActivity;

public class Sale extends ReportFillActivity.Report {
	
	private static final long serialVersionUID = 1L;
	
	float product_sale;
	String product_price;

	public Sale(String id) {
		super(id);
	}
	
	@Override
	public void setAll(Goods goods){
		super.setAll(goods);
		product_sale = 1;
		product_price = "";
		remark = "";
	}
}
