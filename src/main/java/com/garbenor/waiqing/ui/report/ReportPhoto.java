/*
 * Report subclass that adds photo URLs, bound by the annotation to the listed JSON keys, along
 * with display hooks that subclasses override.
 */
package com.garbenor.waiqing.ui.report;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.ui.report.ReportFillActivity.Report;

import java.util.ArrayList;
import java.util.List;

public class ReportPhoto extends Report {
	
	private static final long serialVersionUID = 1L;
	
	public static final String Extra_Intent = "data";
	
	@JsonAnnotation(jsonKey="photo,pics",listItem=String.class)
	public List<String> urls = new ArrayList<String>();
	
	public ReportPhoto(String id) {
		super(id);
	}
	
	public String getExtInfo() {
		return "";
	}
	
	/**
	 * Patrol draft text defaults to getExtInfo, which is empty here.
	 */
	public String getPatrolDraftShow(){
		return getExtInfo();
	}
	
	public boolean showBracket(){
		return false;
	}
	
}
