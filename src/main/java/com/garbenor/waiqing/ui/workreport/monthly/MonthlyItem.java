/*
 * Monthly work report record that holds the month, its summary, the current and next plans, the
 * submit time and photos, plus year-month display helpers. getNameDate and getDate read month as
 * the year in its first four characters and the month in the next two.
 */
package com.garbenor.waiqing.ui.workreport.monthly;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.ui.workreport.ListItem;

import java.util.ArrayList;
import java.util.List;

public class MonthlyItem extends ListItem{

	private static final long serialVersionUID = 1L;
	
	public MonthlyItem(String id) {
		super(id);
	}
	
	public long time;
	public String next_content;
	public String month_plan;
	public String month_summary;
	public String month;
	public String next_month;

	
	/**
	 * Read from the JSON key pic as strings; the list starts empty instead of null.
	 */
	@JsonAnnotation(jsonKey="pic",listItem=String.class)
	public List<String> pics = new ArrayList<String>();
	
	
	
	public String getNameDate(){
		StringBuilder sb = new StringBuilder();
		sb.append(uname);
		sb.append(",");
		// Throws if month is null or shorter than six characters. For example, month 202403 gives
		// uname followed by ",2024-03", and a null uname appends the text null.
		String year = month.substring(0, 4);
		// The local variable shadows the field, so the field is reached through this.month.
		String month = this.month.substring(4, 6);
		sb.append(year).append("-").append(month);
		return sb.toString();
	}
	
	public String getDate(){
		StringBuilder sb = new StringBuilder();
		String year = month.substring(0, 4);
		String month = this.month.substring(4, 6);
		sb.append(year).append("-").append(month);
		return sb.toString();
	}
	
	@Override
	public long getSubmitTime() {
		return time;
	}
	
	@Override
	public String getCurSummary() {
		return month_summary;
	}
	
	@Override
	public List<String> getPics() {
		return pics;
	}
	
}
