package com.garbenor.waiqing.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats used on screen and in requests. Times given to the format methods are Unix times in
 * seconds. "Bars" formats separate the date with '-', "Dot" with '.', "Direct" formats have no
 * separator, the others use the Chinese year/month/day characters.
 */
public class DateFormatUtils {

	public static final SimpleDateFormat dfBarsYMdHm = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	public static final SimpleDateFormat dfBarsYMd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	public static final SimpleDateFormat dfBarsYM = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
	public static final SimpleDateFormat dfBarsMd = new SimpleDateFormat("MM-dd", Locale.CHINA);
	public static final SimpleDateFormat dfBarsMdHm = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
	public static final SimpleDateFormat dfBarsMdHms = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
	
	private static final SimpleDateFormat dfBarsYMdHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	
	/**
	 * @param time seconds
	 */
	public static String format(long time, SimpleDateFormat df){
		// SimpleDateFormat is not thread safe, and the shared ones above are used from any thread.
		synchronized (df) {
			return df.format(new Date(time * 1000));
		}
	}
	
	public static String formatBarsYMdHm(long time){
		return format(time, dfBarsYMdHm);
	}
	
	public static String formatBarsYMd(long time){
		return format(time, dfBarsYMd);
	}
	
	public static String formatBarsYMdHms(long time){
		return format(time, dfBarsYMdHms);
	}
	
	public static String formatMd(long time){
		return format(time, getMd());
	}
	
	public static String formatMdHm(long time){
		return format(time, getMdHm());
	}
	
	public static String formatCharacterYMdHm(long time){
		return format(time, getYMdHm());
	}
	
	/**
	 * @return the time in milliseconds, or 0 when text is empty or does not match
	 */
	public static long parseTime(String text, SimpleDateFormat df){
		if(TextUtils.isEmpty(text)){
			return 0;
		}
		try {
			synchronized (df) {
				return df.parse(text).getTime();
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public static SimpleDateFormat getDateFormat(String pattern){
		return new SimpleDateFormat(pattern, Locale.CHINA);
	}
	
	public static SimpleDateFormat getYMdHm(){
		return getDateFormat("yyyy\u5e74M\u6708d\u65e5 HH:mm");
	}
	
	public static SimpleDateFormat getYMd(){
		return getDateFormat("yyyy\u5e74M\u6708d\u65e5");
	}
	
	public static SimpleDateFormat getYM(){
		return getDateFormat("yyyy\u5e74M\u6708");
	}
	
	public static SimpleDateFormat getMdHm(){
		return getDateFormat("M\u6708d\u65e5 HH:mm");
	}
	
	public static SimpleDateFormat getMd(){
		return getDateFormat("M\u6708d\u65e5");
	}
	
	public static SimpleDateFormat getHms(){
		return getDateFormat("HH:mm:ss");
	}
	
	public static SimpleDateFormat getHm(){
		return getDateFormat("HH:mm");
	}
	
	/**
	 * Short day of the week, e.g. the Chinese for "Mon".
	 */
	public static SimpleDateFormat getE(){
		return getDateFormat("E");
	}
	
	public static SimpleDateFormat getDotYMd(){
		return getDateFormat("yyyy.MM.dd");
	}
	
	public static SimpleDateFormat getDotMd(){
		return getDateFormat("MM.dd");
	}
	
	public static SimpleDateFormat getDirectYMd(){
		return getDateFormat("yyyyMMdd");
	}
	
	public static SimpleDateFormat getDirectYM(){
		return getDateFormat("yyyyMM");
	}
}
