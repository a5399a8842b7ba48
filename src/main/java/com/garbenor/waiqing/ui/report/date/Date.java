/*
 * Date report record holding a number and a product_date. Filling it from goods sets number to 1
 * and clears the remark.
 */
package com.garbenor.waiqing.ui.report.date;

import com.garbenor.waiqing.ui.report.Goods;
import com.garbenor.waiqing.ui.report.ReportFillActivity;

public class Date extends ReportFillActivity.Report{
	
	private static final long serialVersionUID = 1L;
	
	String number;
	
	long product_date;
	
	public Date(String id) {
		super(id);
	}

	@Override
	public void setAll(Goods goods) {
		super.setAll(goods);
		number = "1";
		remark = ""; // 清空备注，避免与部分自制报表的备注栏冲突
	}
}
