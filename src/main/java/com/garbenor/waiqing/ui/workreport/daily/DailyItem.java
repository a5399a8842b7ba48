/*
 * One daily report as read from JSON and used by the list and fill screens. The dates are epoch
 * seconds: the fill screen multiplies them by 1000, while the formatters here get them as is. The
 * helper methods build the name/date line and the next-plan date suffix.
 */
package com.garbenor.waiqing.ui.workreport.daily;

import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.ui.workreport.ListItem;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

public class DailyItem extends ListItem{

	private static final long serialVersionUID = 1L;
	
	/**
	 * today_date and tomorrow_date are seconds; time is what getSubmitTime returns.
	 */
	public long time,today_date,tomorrow_date;
	public String today_plan,tomorrow_content,today_summary;
	/**
	 * Filled from the JSON key "pic". The list starts empty, never null.
	 */
	@JsonAnnotation(jsonKey="pic",listItem=String.class)
	public List<String> pics = new ArrayList<String>();
	
	public DailyItem(String id) {
		super(id);
	}
	
	public String getNameDate() {
		// String.valueOf keeps a null uname from throwing and prints "null" instead.
		return new StringBuilder(String.valueOf(uname)).append(",").append(DateFormatUtils.format(today_date, 
				DateFormatUtils.getDateFormat("y-M-d(E)"))).toString();
	}
	
	public String getTomorrowDateShow(){
		// The DateUtils day helpers take milliseconds, hence the ×1000. The formatter below still
		// gets seconds.
		if(DateUtils.isDateDayEqual(DateUtils.getTimeNextDay(today_date * 1000), tomorrow_date * 1000))
			return "";
		
		return new StringBuilder("[").append(DateFormatUtils.format(tomorrow_date, 
				DateFormatUtils.getDateFormat("y-M-d(E)"))).append(" ").
				append(WUtils.getString(R.string.plan)).append("]").toString();
	}
	
	@Override
	public long getSubmitTime() {
		return time;
	}

	@Override
	public String getCurSummary() {
		return today_summary;
	}
	
	@Override
	public List<String> getPics() {
		return pics;
	}
}
