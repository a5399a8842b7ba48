/*
 * Report record for a stock count, adding the counted quantity as a string.
 */
package com.garbenor.waiqing.ui.report.storage;

import com.garbenor.waiqing.ui.report.Goods;
import com.garbenor.waiqing.ui.report.ReportFillActivity;

/**
 * 库存上报
 */
public class Storage extends ReportFillActivity.Report{

	private static final long serialVersionUID = 1L;

	public Storage(String id) {
		super(id);
	}
	String reality_storage;//本次库存,
	
	/**
	 * After the base copies the goods, the count starts at "1" and the remark is cleared.
	 */
	public void setAll(Goods goods){
		super.setAll(goods);
		reality_storage = "1";
		remark = "";
	}
}
