/*
 * Holds one arrival report: order and arrival counts, an arrival time in epoch seconds and an
 * order id, added to the base report fields.
 */
package com.garbenor.waiqing.ui.report.arrival;

import com.garbenor.waiqing.ui.report.Goods;
import com.garbenor.waiqing.ui.report.ReportFillActivity;

public class Arrival extends ReportFillActivity.Report{
	private static final long serialVersionUID = 1L;
	String order_number;
	String arrival_number;
	long arrival_time;
	String order_id;
	
	protected String DEFAULT_COUNT = "1";
	public Arrival(String id) {
		super(id);
	}
	
	@Override
	public void setAll(Goods goods) {
		super.setAll(goods);
		order_number = DEFAULT_COUNT;
		arrival_number = DEFAULT_COUNT;
		// Stored in whole seconds; for example 1700000000123 ms becomes 1700000000.
		arrival_time = System.currentTimeMillis() / 1000;
		order_id = "";
		remark = "";
	}
}
