/*
 * Holds one return entry: the quantity returned and its cause, on top of the common report fields.
 */
package com.garbenor.waiqing.ui.report.returns;

import com.garbenor.waiqing.ui.report.Goods;
import com.garbenor.waiqing.ui.report.ReportFillActivity;

public class Returns extends ReportFillActivity.Report{

	private static final long serialVersionUID = 1L;
	
	String return_number;
	String return_cause;
	
	protected String DEFAULT_COUNT="1";
	
	public Returns(String id){
		super(id);
	}
	
	@Override
	public void setAll(Goods dg) {
		super.setAll(dg);
		// After copying goods, a new entry starts at a quantity of "1" with empty cause and
		// remark.
		return_number = DEFAULT_COUNT;
		return_cause = "";
		remark = "";
	}
	
}
