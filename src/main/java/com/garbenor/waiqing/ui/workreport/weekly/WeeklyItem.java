/*
 * Weekly report record holding the week identifiers, current plan, summary, next plan and picture
 * paths, with pics read from the JSON key pic. It maps the generic ListItem getters to these
 * weekly fields.
 */
package com.garbenor.waiqing.ui.workreport.weekly;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.ui.workreport.ListItem;
import com.garbenor.waiqing.ui.workreport.WorkReportUtils;

import java.util.ArrayList;
import java.util.List;

public class WeeklyItem extends ListItem{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returned as the submit time.
	 */
	public long time;
	public String week;
	public String week_plan;
	public String week_summary;
	public String next_week;
	public String next_content;
	
	@JsonAnnotation(jsonKey="pic",listItem=String.class)
	public List<String> pics = new ArrayList<String>();
	
	public WeeklyItem(String id) {
		super(id);
	}
	
	public String getNameDate(){
		// Joins uname, a comma and the week formatted without its year. A null uname is appended
		// as the text null.
		return new StringBuilder().append(uname).append(",")
				.append(WorkReportUtils.getWeekTimeFormatNoYears(week)).toString();
	}

	@Override
	public long getSubmitTime() {
		return time;
	}

	@Override
	public String getCurSummary() {
		return week_summary;
	}

	@Override
	public List<String> getPics() {
		return pics;
	}
	
}
