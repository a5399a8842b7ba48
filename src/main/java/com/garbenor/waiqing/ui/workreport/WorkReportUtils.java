/*
 * Helpers for work reports: they map function ids to report type codes, build intent bundles and
 * titles, and turn timestamps or yyyyww strings into week numbers, week labels and week start
 * times. Every week routine walks the year the same way: week 1 runs from Jan 1 to the first
 * Sunday, and later weeks run Monday to Sunday. The timestamp-based methods stop at the week
 * holding a given day and count a last week that spills past Dec 31 as week 1 of the next year.
 * The string-based methods stop instead at a given week number.
 */
package com.garbenor.waiqing.ui.workreport;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Calendar;

public class WorkReportUtils {
	
	public static final String dfYMDE = "y-M-d(E)";
	//功能id与接口汇报类型互转
	public static String funIdToHttpType(String funId){
		// 35, 36 and 37 map to "1", "2" and "3"; any other id, null included, gives an empty
		// string.
		return "35".equals(funId) ? "1" : ("36".equals(funId) ? "2" : ("37".equals(funId) ? "3" : ""));
	}
	
	public static String httpTypeToFunId(String type){
		// Not a strict inverse of funIdToHttpType: any type other than "1" or "2", including "" or
		// null, maps to "37".
		return "1".equals(type) ? "35" : (("2".equals(type) ? "36" : "37"));
	}
	
	public static String buildReadInfoId(String id,String type){
		// Type comes first, e.g. id "12" with type "1" gives "1-12"; a null type becomes the text
		// "null" through String.valueOf.
		return new StringBuilder(String.valueOf(type)).append("-").append(id).toString();
	}
	
	/**
	 * Start and end are in seconds, hence the *1000. A zero start shows the end week, then the
	 * R.string.zhiqian text on a second line. A zero or Long.MAX_VALUE end shows the start week,
	 * then the R.string.zhihou text.
	 */
	public static String getWorkReportWeek(long startTime,long endTime){
		StringBuffer sb=new StringBuffer();
		if(startTime==0){
			sb.append(getWeekTimeFormat(endTime*1000));
			sb.append("\n");
			sb.append(XApplication.getApplication().getString(R.string.zhiqian));

		}else{
			sb.append(getWeekTimeFormat(startTime*1000));
			sb.append("\n");
			if(endTime==0||endTime==Long.MAX_VALUE){
				sb.append(XApplication.getApplication().getString(R.string.zhihou));
			}else{
				sb.append(getWeekTimeFormat(endTime*1000));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Formats the week holding the given millisecond time as the R.string.weekindex text with the
	 * week number, then "(yyyy-MM-dd~MM-dd)". Each pass moves day to the Sunday that closes a
	 * week, and the loop stops at the first Sunday on or after the given day of year.
	 */
	public static String getWeekTimeFormat(long time){
		Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(time);
    	int years = cal.get(Calendar.YEAR);
    	int days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
    	int today = cal.get(Calendar.DAY_OF_YEAR);
    	//获取该年第一天是周几
    	int weekindex =1;
    	cal.set(Calendar.DAY_OF_YEAR, 1);
    	int week = cal.get(Calendar.DAY_OF_WEEK);
    	int temday = 0;
    	int day=1;
    	String fromstr = "";
    	String tostr = "";
    	for(;day<=days;day++){
    		int firstday = day;
    		int lastday = 0;
    		if(week == 2){//如果第一天是周一，则day=day+6
    			// Monday start: day jumps from the week's Monday to its Sunday, and the loop's
    			// day++ then lands on the next Monday.
    			day = day+6;
    			if(day >= today){
    				lastday = day;
    				cal.set(Calendar.DAY_OF_YEAR, firstday);
    				fromstr = "("+years+"-"+String.format("%02d", cal.get(Calendar.MONTH)+1)+"-"+String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
    				// When that Sunday lies past the year's last day, the end date is read from
    				// next year as day - days, and the week is renumbered 1, as getYearsWeekTime
    				// does.
    				if(day > days){//跨年
    	    			Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, years+1);
						calendar.set(Calendar.DAY_OF_YEAR, day-days);
						tostr = String.format("%02d", calendar.get(Calendar.MONTH)+1)+"-"+String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))+ ")";

						weekindex = 1;
    	    		}else{
    	    			cal.set(Calendar.DAY_OF_YEAR, lastday);
    	    			tostr = String.format("%02d", cal.get(Calendar.MONTH)+1)+"-"+String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))+ ")";
    	    		}
    				break;
    			}
    		}else{
    			// Jan 1 is not a Monday: temday counts the days up to and including the first
    			// Sunday, 9 - DAY_OF_WEEK, or 1 when Jan 1 is itself a Sunday. With Jan 1 on a
    			// Tuesday (3), temday is 6 and day becomes 6, so week 1 is days 1 to 6 and week 2
    			// starts on day 7.
    			if(week!=1){
        			temday = 7-week+2;
        		}else{
        			temday = 1;
        		}
        		day = day+(temday-1);
        		// From here on every week starts on a Monday, so all later passes take the first
        		// branch.
        		week = 2;
        		if(day >= today){
        			//本周从上一年开始
        			lastday = day;
        			Calendar calendar = Calendar.getInstance();
        			// The week's Monday falls in the previous year, 6 - day days before that
        			// year's last day. With Jan 1 on a Tuesday, day is 6 and the Monday is Dec 31;
        			// with Jan 1 on a Sunday, day is 1 and the Monday is five days before Dec 31.
        			calendar.set(Calendar.YEAR, years-1);
        			int y = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        			calendar.set(Calendar.DAY_OF_YEAR, y-(6-day));
        			fromstr = "("+(years-1)+"-"+String.format("%02d", calendar.get(Calendar.MONTH)+1)+"-"+String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
    				cal.set(Calendar.DAY_OF_YEAR, lastday);
    				tostr = String.format("%02d", cal.get(Calendar.MONTH)+1)+"-"+String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))+ ")";
    				break;
        		}
    		}
    		weekindex++;
    	}
    	String weekstr = WQApplication.getApplication().getString(R.string.weekindex, weekindex);
    	return weekstr+fromstr+"~"+tostr;
	}
	
	/**
	 * 返回yyyyww格式的时间,如：201605
	 */
	public static String getYearsWeekTime(long time){
		// Returns "" for time 0; otherwise the year, then the week number padded to two digits.
		String yearsweek="";
		if(time!=0){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			int years = cal.get(Calendar.YEAR);
			int days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
			int today = cal.get(Calendar.DAY_OF_YEAR);
			//获取该年第一天是周几
			int weekindex =1;
			cal.set(Calendar.DAY_OF_YEAR, 1);
			int week = cal.get(Calendar.DAY_OF_WEEK);
			int temday = 0;
			int day=1;
			for(;day<=days;day++){
				if(week == 2){//如果第一天是周一，则day=day+6
					day = day+6;
					if(day >= today){
						// Bumping the year here makes both sides of a week that spans New Year
						// give the same key, e.g. a Dec 30 and a Jan 2 in one Monday–Sunday week
						// both give next year + "01".
						if(day > days){//跨年
		    				years = years+1;
		    				weekindex = 1;
		    	    	}
						break;
					}
				}else{
					if(week!=1){
	        			temday = 7-week+2;
	        		}else{
	        			temday = 1;
	        		}
	        		day = day+(temday-1);
	        		week = 2;
	        		if(day >= today){
	        			break;
					}
				}
				weekindex++;
			}
			yearsweek = String.valueOf(years)+String.format("%02d", weekindex);
		}
		return yearsweek;
	}

	/**
	 * @param time  yyyyww 2016年08周格式
	 * @return %d周(y-m-d~m-d)
	 */
	public static String getWeekTimeFormat(String time){
		// Anything but exactly six characters gives ""; six characters that are not digits make
		// Integer.valueOf throw NumberFormatException.
		if(TextUtils.isEmpty(time) || 6!=time.length()){
			return "";
		}
		int years = Integer.valueOf(time.substring(0, 4));
		int weeks = Integer.valueOf(time.substring(4, 6));
		//获取该年第一天是周几
		Calendar cal = Calendar.getInstance();
		cal.set(years, 0, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
    	cal.set(Calendar.DAY_OF_YEAR, 1);
    	int week = cal.get(Calendar.DAY_OF_WEEK);
    	int day =1;
    	String fromstr = "";
    	String tostr = "";
    	String weekstr = "";
    	int lastday = 1;
    	int weekindex=1;
    	// Same walk as the timestamp version, but it stops when weekindex reaches the requested
    	// week rather than a given day.
    	for(;day<=days;day++){
    		int firstday = day;
    		int temday = 0;
    		if(week == 2){//如果第一天是周一，则day=day+6
    			day = day+6;
    			if(weeks == weekindex){
    				// Unlike the timestamp version, a last week running past Dec 31 is cut to end
    				// on Dec 31 of the same year.
    				if(day > days){//跨年
    					day=days;
    	    		}
    				lastday = day;
    				cal.set(Calendar.DAY_OF_YEAR, firstday);
    				fromstr = "("+years+"-"+String.format("%02d", cal.get(Calendar.MONTH)+1)+"-"+String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
    				break;
    			}
    		}else{
    			if(week!=1){
        			temday = 7-week+2;
        		}else{
        			temday = 1;
        		}
        		day = day+(temday-1);
        		week = 2;
        		if(weeks == weekindex){
        			if(day > days){
    					day=days;
    	    		}
    				lastday = day;
    				Calendar calendar = Calendar.getInstance();
    				calendar.set(Calendar.YEAR, years-1);
    				int y = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
    				// As in the timestamp version, the start is the Monday in the previous year, 6
    				// - day days before its last day.
    				calendar.set(Calendar.DAY_OF_YEAR, y-(6-day));
    				fromstr = "("+(years-1)+"-"+String.format("%02d", calendar.get(Calendar.MONTH)+1)+"-"+String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
    				break;
        		}
    		}
    		weekindex++;
    	}
    	
		weekstr = WQApplication.getApplication().getString(R.string.weekindex, weekindex);
		// lastday and fromstr are only set when a week matched; for a week number that never
		// matches, such as 00, fromstr stays empty and lastday stays 1, so the end shows as 01-01.
		cal.set(Calendar.DAY_OF_YEAR, lastday);
		tostr = String.format("%02d", cal.get(Calendar.MONTH)+1)+"-"+String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))+ ")";
    	return weekstr+fromstr+"~"+tostr;
	}
	/**
	 * @param time  yyyyww 2016年08周格式
	 * @return %d周:y-m-d~m-d
	 */
	public static String getWeekTimeFormatNoBrackets(String time){
		if(TextUtils.isEmpty(time) || 6!=time.length()){
			return "";
		}
		int years = Integer.valueOf(time.substring(0, 4));
		int weeks = Integer.valueOf(time.substring(4, 6));
		// 获取该年第一天是周几
		Calendar cal = Calendar.getInstance();
		cal.set(years, 0, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
		cal.set(Calendar.DAY_OF_YEAR, 1);
		int week = cal.get(Calendar.DAY_OF_WEEK);
		int day = 1;
		String fromstr = "";
		String tostr = "";
		String weekstr = "";
		int lastday = 1;
		int weekindex = 1;
		for (; day <= days; day++) {
			int firstday = day;
			int temday = 0;
			if (week == 2) {// 如果第一天是周一，则day=day+6
				day = day + 6;
				if (weeks == weekindex) {
					if (day > days) {// 跨年
						day = days;
					}
					lastday = day;
					cal.set(Calendar.DAY_OF_YEAR, firstday);
					fromstr = ":" + years + "-" + String.format("%02d", cal.get(Calendar.MONTH) + 1) + "-"
							+ String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
					break;
				}
			} else {
				if (week != 1) {
					temday = 7 - week + 2;
				} else {
					temday = 1;
				}
				day = day + (temday - 1);
				week = 2;
				if (weeks == weekindex) {
					if (day > days) {
						day = days;
					}
					lastday = day;
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, years - 1);
					int y = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
					calendar.set(Calendar.DAY_OF_YEAR, y - (6 - day));
					fromstr = ":" + (years - 1) + "-" + String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-"
							+ String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
					break;
				}
			}
			weekindex++;
		}

		weekstr = WQApplication.getApplication().getString(R.string.weekindex, weekindex);
		cal.set(Calendar.DAY_OF_YEAR, lastday);
		tostr = String.format("%02d", cal.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
		return weekstr + fromstr + "~" + tostr;
	}
	/**
	 * @param time  yyyyww 2016年08周格式
	 * @return %d周:m-d~m-d，不显示年份
	 */
	public static String getWeekTimeFormatNoYears(String time){
		if(TextUtils.isEmpty(time) || 6!=time.length()){
			return "";
		}
		int years = Integer.valueOf(time.substring(0, 4));
		int weeks = Integer.valueOf(time.substring(4, 6));
		// 获取该年第一天是周几
		Calendar cal = Calendar.getInstance();
		cal.set(years, 0, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
		cal.set(Calendar.DAY_OF_YEAR, 1);
		int week = cal.get(Calendar.DAY_OF_WEEK);
		int day = 1;
		String fromstr = "";
		String tostr = "";
		String weekstr = "";
		int lastday = 1;
		int weekindex = 1;
		for (; day <= days; day++) {
			int firstday = day;
			int temday = 0;
			if (week == 2) {// 如果第一天是周一，则day=day+6
				day = day + 6;
				if (weeks == weekindex) {
					if (day > days) {// 跨年
						day = days;
					}
					lastday = day;
					cal.set(Calendar.DAY_OF_YEAR, firstday);
					fromstr = ":" + String.format("%02d", cal.get(Calendar.MONTH) + 1) + "-"
							+ String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
					break;
				}
			} else {
				if (week != 1) {
					temday = 7 - week + 2;
				} else {
					temday = 1;
				}
				day = day + (temday - 1);
				week = 2;
				if (weeks == weekindex) {
					if (day > days) {
						day = days;
					}
					lastday = day;
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, years - 1);
					int y = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
					calendar.set(Calendar.DAY_OF_YEAR, y - (6 - day));
					fromstr = ":" + String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-"
							+ String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
					break;
				}
			}
			weekindex++;
		}

		weekstr = WQApplication.getApplication().getString(R.string.weekindex, weekindex);
		cal.set(Calendar.DAY_OF_YEAR, lastday);
		tostr = String.format("%02d", cal.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
		return weekstr + fromstr + "~" + tostr;
	}
	
	public static long getWeekTimeMillis(String time){
		// Parses yyyyww like the formatters; a string that is not six characters long gives 0.
		if(TextUtils.isEmpty(time) || 6!=time.length()){
			return 0;
		}
		int years = Integer.valueOf(time.substring(0, 4));
		int weeks = Integer.valueOf(time.substring(4, 6));
		return getWeekTimeMillis(years, weeks);
	}
	
	/**
	 * Parses yyyyMM; a wrong length, or a month outside 1 to 12, gives 0. Otherwise it returns the
	 * first of that month at the current time of day, since Calendar.set(year, month, date) leaves
	 * hour, minute and second unchanged.
	 */
	public static long getMonthTimeMillis(String time){
		if(TextUtils.isEmpty(time) || 6!=time.length()){
			return 0;
		}
		int years = Integer.valueOf(time.substring(0, 4));
		int month = Integer.valueOf(time.substring(4, 6));
		if(month>12 || month<1){
			return 0;
		}
		Calendar cal = Calendar.getInstance();
		cal.set(years, month-1, 1);
		return cal.getTimeInMillis();
	}
	
	/**
	 * Returns the first day of the given week at the current time of day. firstday is the day of
	 * year where the matching pass began, so week 1 starts on Jan 1 here, not on the previous
	 * year's Monday that the formatters show.
	 */
	public static long getWeekTimeMillis(int years,int weeks){
		//获取该年第一天是周几
		Calendar cal = Calendar.getInstance();
		cal.set(years, 0, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
    	cal.set(Calendar.DAY_OF_YEAR, 1);
    	int firstday = 1;
    	int weekindex=1;
    	int week = cal.get(Calendar.DAY_OF_WEEK);
    	for(int day=1;day<=days;day++){
    		firstday = day;
    		int temday = 0;
    		if(week == 2){//如果第一天是周一，则day=day+6
    			day = day+6;
    			if(weeks == weekindex){
    				break;
    			}
    		}else{
    			if(week!=1){
        			temday = 7-week+2;
        		}else{
        			temday = 1;
        		}
        		day = day+(temday-1);
        		week = 2;
        		if(weeks == weekindex){
    				break;
        		}
    		}
    		weekindex++;
    	}
    	cal.set(Calendar.DAY_OF_YEAR, firstday);
    	return  cal.getTimeInMillis();
	}
	
	/**
	 * Week number only, by the same walk as getYearsWeekTime; a December date in a week that
	 * crosses into next year returns 1.
	 */
	public static int getWeeks(long time){
		Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(time);
    	int days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
    	int today = cal.get(Calendar.DAY_OF_YEAR);
    	int weekindex =1;
    	cal.set(Calendar.DAY_OF_YEAR, 1);
    	int week = cal.get(Calendar.DAY_OF_WEEK);
    	int temday = 0;
    	int day=1;
    	for(;day<=days;day++){
    		if(week == 2){//如果第一天是周一，则day=day+6
    			day = day+6;
    			if(day >= today){
    				if(day > days){//跨年
    					weekindex=1;
    	    		}
    				break;
    			}
    		}else{
    			if(week!=1){
        			temday = 7-week+2;
        		}else{
        			temday = 1;
        		}
        		day = day+(temday-1);
        		week = 2;
        		if(day >= today){
    				break;
        		}
    		}
    		weekindex++;
    	}
    	return weekindex;
	}
	
	/**
	 * Returns time unchanged unless it falls in a last week that crosses into next year. In that
	 * case it returns Jan 1 of the next year at the current time of day, so the result's year
	 * matches the year getYearsWeekTime puts on that week.
	 */
	public static long getFixWeekTime(long time){
		Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(time);
    	int years = cal.get(Calendar.YEAR);
    	int days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
    	int today = cal.get(Calendar.DAY_OF_YEAR);
    	cal.set(Calendar.DAY_OF_YEAR, 1);
    	int week = cal.get(Calendar.DAY_OF_WEEK);
    	int day=1;
    	for(;day<=days;day++){
    		int temday = 0;
    		if(week == 2){//如果第一天是周一，则day=day+6
    			day = day+6;
    			if(day >= today){
    				if(day > days){//跨年
        				Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, years+1);
						calendar.set(Calendar.MONTH, 0);
						calendar.set(Calendar.DAY_OF_MONTH, 1);
						time = calendar.getTimeInMillis();
						break;
    	    		}
    				break;
    			}
    		}else{
    			if(week!=1){
        			temday = 7-week+2;
        		}else{
        			temday = 1;
        		}
        		day = day+(temday-1);
        		week = 2;
        		if(day >= today){
    				break;
        		}
    		}
    	}
    	return time;
	}
	
	public static boolean isInSameWeek(long time1,long time2){
		// Compares yyyyww keys, so dates on either side of New Year in one Monday–Sunday week
		// count as the same week, and two zero times both give "" and compare equal.
		return getYearsWeekTime(time1).equals(getYearsWeekTime(time2));
	}
	
	public static String getStatisticTitle(Activity activity){
		return getStatisticTitle(WUtils.getFunId(activity));
	}
	
	public static String getStatisticTitle(String funId){
		// Function name followed by the R.string.statistics text; WorkReportStatisticTabActivity
		// uses it for each tab title.
		return new StringBuilder().append(FunUtils.getFunName(funId)).append(WUtils.getString(R.string.statistics)).toString();
	}
	
	/**
	 * Pairs with isNewAdd through the "new_add" key; isNewAdd reads false when the extra is
	 * absent.
	 */
	public static Bundle buildNewAddBundle(){
		Bundle b = new Bundle();
		b.putBoolean("new_add", true);
		return b;
	}
	public static boolean isNewAdd(Activity activity){
		return activity.getIntent().getBooleanExtra("new_add", false);
	}
	/**
	 * Keys are "reports_id", "name" and "reports_date", each holding the argument of the same
	 * position.
	 */
	public static Bundle buildSingleWorkReportBundle(String id,String uname,String date){
		Bundle b = new Bundle();
		b.putString("reports_id", id);
		b.putString("name", uname);
		b.putString("reports_date", date);
		return b;
	}
}
