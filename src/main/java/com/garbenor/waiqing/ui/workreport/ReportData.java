/*
 * Serializable result of the report data request. JsonAnnotation maps day_data, week_data and
 * month_data to one item each, and summa_data to a list of name/number pairs. It also holds the
 * current and next plan texts and an is_next_data flag.
 */
package com.garbenor.waiqing.ui.workreport;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.ui.workreport.daily.DailyItem;
import com.garbenor.waiqing.ui.workreport.monthly.MonthlyItem;
import com.garbenor.waiqing.ui.workreport.weekly.WeeklyItem;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ReportData implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@JsonAnnotation(jsonKey = "day_data",listItem = DailyItem.class)
	public DailyItem mDailyItem;
	@JsonAnnotation(jsonKey = "week_data",listItem = WeeklyItem.class)
	public WeeklyItem mWeeklyItem;
	@JsonAnnotation(jsonKey = "month_data",listItem = MonthlyItem.class)
	public MonthlyItem mMonthlyItem;
	
	@JsonAnnotation(jsonKey = "summa_data",listItem = SummaData.class)
	public List<SummaData> datas = Collections.emptyList();
	
	public String cur_plan;
	public String next_plan;
	
	public boolean is_next_data;
	
	public static class SummaData implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public String name;
		public String num;
	}
	
}
