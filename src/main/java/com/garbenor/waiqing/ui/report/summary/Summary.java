/*
 * Photo report carrying work summary text, which also serves as its extra info string.
 */
package com.garbenor.waiqing.ui.report.summary;

import com.garbenor.waiqing.ui.report.ReportPhoto;

public class Summary extends ReportPhoto{
	
	private static final long serialVersionUID = 1L;
	public String summa;//工作总结内容
	
	public Summary(String id) {
		super(id);
	}
	
	@Override
	public String getExtInfo(){
		return summa;
	}
}
