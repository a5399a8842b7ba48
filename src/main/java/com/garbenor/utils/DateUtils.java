package com.garbenor.utils;

import java.util.Calendar;

/**
 * Date helpers on millisecond times in the default time zone. Weeks start on Monday.
 */
public class DateUtils {
	
	/**
	 * A Calendar for the calling thread, to avoid creating one each time. Callers set its time
	 * before use; the methods of this class do not touch it.
	 */
	public static final ThreadLocal<Calendar> ThreadLocalCalendar = new ThreadLocal<Calendar>(){
		@Override
		protected Calendar initialValue() {
			return Calendar.getInstance();
		}
	};
	
	public static boolean isToday(long time){
		return isDateDayEqual(time, System.currentTimeMillis());
	}
	
	public static boolean isDateDayEqual(long time1, long time2){
		Calendar c1 = newCalendar(time1);
		Calendar c2 = newCalendar(time2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
	
	public static boolean isInSameYear(long time1, long time2){
		return newCalendar(time1).get(Calendar.YEAR) == newCalendar(time2).get(Calendar.YEAR);
	}
	
	public static boolean isInSameWeek(long time1, long time2){
		return getWeekStart(time1) == getWeekStart(time2);
	}
	
	public static boolean isInCurrentWeek(long time){
		return isInSameWeek(time, System.currentTimeMillis());
	}
	
	public static boolean isInLastWeek(long time){
		return isInSameWeek(time, getPrevWeek(System.currentTimeMillis()));
	}
	
	public static boolean isInCurrentMonth(long time){
		Calendar c1 = newCalendar(time);
		Calendar c2 = newCalendar(System.currentTimeMillis());
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}
	
	public static long getTimeNextDay(long time){
		return add(time, Calendar.DAY_OF_MONTH, 1);
	}
	
	public static long getTimePrevDay(long time){
		return add(time, Calendar.DAY_OF_MONTH, -1);
	}
	
	public static long getPrevWeek(long time){
		return add(time, Calendar.WEEK_OF_YEAR, -1);
	}
	
	/**
	 * Same day of the previous month, clamped to its last day (Mar 31 gives Feb 28/29).
	 */
	public static long getTimePrevMonth(long time){
		return add(time, Calendar.MONTH, -1);
	}
	
	public static long getTimeNextMonth(long time){
		return add(time, Calendar.MONTH, 1);
	}
	
	private static long add(long time, int field, int amount){
		Calendar c = newCalendar(time);
		c.add(field, amount);
		return c.getTimeInMillis();
	}
	
	/** Midnight of the Monday of the week holding time. */
	private static long getWeekStart(long time){
		Calendar c = newCalendar(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int daysFromMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
		return c.getTimeInMillis();
	}
	
	private static Calendar newCalendar(long time){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}
}
