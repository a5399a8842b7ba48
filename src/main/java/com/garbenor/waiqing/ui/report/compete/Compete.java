/*
 * Competitor report photo record whose extra info is its brand string, with the bracket display
 * turned off.
 */
package com.garbenor.waiqing.ui.report.compete;

import com.garbenor.waiqing.ui.report.ReportPhoto;

public class Compete extends ReportPhoto{
	
	private static final long serialVersionUID = 1L;
	
	String brand;

	public Compete(String id) {
		super(id);
	}
	
	@Override
	public String getExtInfo() {
		return brand;
	}

	@Override
	public boolean showBracket() {
		return false;
	}
	
}
