/*
 * Static check-in helpers: formatting the month parameter, turning status and type codes into
 * display text, opening leave or travel details, and scheduling or cancelling reminder alarms
 * through AlarmManager. A reminder schedule is a JSON array of timestamps in seconds. The first
 * entry is scheduled, and the rest travel as the "next_times" extra so the receiver can carry on
 * with them. Entries already past are dropped by recursion, with an optional short follow-up
 * alarm. Each cancel rebuilds a PendingIntent with the same receiver class and request code 0, so
 * AlarmManager matches the one that was set.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQNotifyCheckManager;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveDetailActivity;
import com.garbenor.waiqing.ui.approval.travel.TravelDetailActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DakaUtils {

	/**
	 * These notification ids are the ones removed by cancelUpDakaNotification and
	 * cancelDownDakaNotification.
	 */
	public static final int NotifyId_Up = 1000;
	public static final int NotifyId_Down = 1001;
	
	public static String buildHttpValueMonth(long lTime){
		return DateFormatUtils.format(lTime, DateFormatUtils.getDirectYM());
	}
	
	/**
	 * Returns "2" as soon as any item has clock-in type "2", otherwise "1". An empty list gives
	 * "1".
	 */
	static <T extends CheckInRecordTodayDetailActivity.ClockInInfo> String calculateClockinType(List<T> listItem){
		String clockin_type = "1";
		for(CheckInRecordTodayDetailActivity.ClockInInfo cii : listItem){
			if("2".equals(cii.clockin_type)){
				clockin_type = "2";
				break;
			}
		}
		return clockin_type;
	}
	
	/**
	 * Type 1 is the start of work and any type other than 1, 3 or 4 counts as the end of work;
	 * both get a morning or afternoon prefix in four-time mode. Types 3 and 4 only have text in
	 * four-time mode. For example, type 3 with clock-in type "1" returns null.
	 */
	static String getDakaTypeDesc(int daka_type,String clockin_type){
		String s = null;
		boolean bFourType = isFourClockInType(clockin_type);
		if(daka_type == 1){
			s = bFourType ? WUtils.getString(R.string.daka_time_morning)+WUtils.getString(R.string.daka_work_4) 
					: WUtils.getString(R.string.daka_work_4);
		}else if(daka_type == 3){
			if(bFourType){
				s = WUtils.getString(R.string.daka_time_morning)+WUtils.getString(R.string.daka_off_work_4);
			}
		}else if(daka_type == 4){
			if(bFourType){
				s = WUtils.getString(R.string.daka_time_afternoon)+WUtils.getString(R.string.daka_work_4);
			}
		}else{
			s = bFourType ? WUtils.getString(R.string.daka_time_afternoon)+WUtils.getString(R.string.daka_off_work_4) 
					: WUtils.getString(R.string.daka_off_work_4);
		}
		return s;
	}
	
	static boolean isFourClockInType(String clockType){
		return "2".equals(clockType);
	}
	
	static boolean isLate(String status){
		return "3".equals(status);
	}
	
	static boolean isLeaveEarly(String status){
		return "4".equals(status);
	}
	
	static boolean isTimeError(String status){
		return "5".equals(status);
	}
	
	/**
	 * When bRange is false, the location error text is added, or is used alone. An unknown status
	 * gives "" when in range.
	 */
	static String statusToShowString(String status,boolean bRange){
		if("1".equals(status)){
			return bRange ? WUtils.getString(R.string.daka_normal) : WUtils.getString(R.string.daka_loc_error);
		}else if("2".equals(status)){
			return WUtils.getString(R.string.daka_not_checkin);
		}else if(isLate(status)){
			return bRange ? WUtils.getString(R.string.daka_late) : WUtils.getString(R.string.daka_late)+"、"+WUtils.getString(R.string.daka_loc_error);
		}else if(isLeaveEarly(status)){
			return bRange ? WUtils.getString(R.string.daka_leave_early) : WUtils.getString(R.string.daka_leave_early)+"、"+WUtils.getString(R.string.daka_loc_error);
		}else if(isTimeError(status)){
			return bRange ? WUtils.getString(R.string.daka_time_error) : WUtils.getString(R.string.time)+"、"+WUtils.getString(R.string.daka_loc_error);
		}else{
			return bRange ? "" : WUtils.getString(R.string.daka_loc_error);
		}
	}
	
	/**
	 * Matches the group name against localized strings, so the names must equal those resources.
	 * Other groups, or a null group or item, do nothing.
	 */
	static void launchDataItem(Activity activity,DataGroupAdapter.PosInfo pi){
		if(pi.group != null && pi.item != null){
			if(WUtils.getString(R.string.qingjia).equals(pi.group.name)){
				SystemUtils.launchIDActivity(activity, AskLeaveDetailActivity.class, pi.item.id);
			}else if(WUtils.getString(R.string.chuchai).equals(pi.group.name)){
				SystemUtils.launchIDActivity(activity, TravelDetailActivity.class, pi.item.id);
			}
		}
	}
	
	public static void cancelAllUpDakaAlarm(){
		cancelUpDakaAlarm();
		cancelUpDakaAlarmSecond();
	}
	
	static void cancelUpDakaAlarm(){
		Context c = XApplication.getApplication();
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager matches pending intents by their Intent filter fields, not by extras, so
		// this cancels the alarm whatever "next_times" it carried.
		am.cancel(PendingIntent.getBroadcast(c, 0, new Intent(c,AlarmDakaUpReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	static void cancelUpDakaAlarmSecond(){
		Context c = XApplication.getApplication();
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(c, 0, new Intent(c,AlarmDakaUpSecondReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
		
		// Cancelling the follow-up alarm also removes any reminder notification already shown.
		cancelUpDakaNotification();
	}
	
	static void cancelUpDakaNotification(){
		NotificationManager nm = (NotificationManager) XApplication.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NotifyId_Up);
	}
	
	public static void cancelAllDownDakaAlarm(){
		cancelDownDakaAlarm();
		cancelDownDakaAlarmSecond();
	}
	
	static void cancelDownDakaAlarm(){
		Context c = XApplication.getApplication();
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(c, 0, new Intent(c,AlarmDakaReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	static void cancelDownDakaAlarmSecond(){
		Context c = XApplication.getApplication();
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(c, 0, new Intent(c,AlarmDakaSecondReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
		
		cancelDownDakaNotification();
	}
	
	static void cancelDownDakaNotification(){
		NotificationManager nm = (NotificationManager) XApplication.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NotifyId_Down);
	}
	
	/**
	 * Key "1" in "click_next_time_new" holds the up times and key "2" the down times. If the
	 * object is missing, getJSONObject throws before any cancel, so the existing alarms stay as
	 * they are.
	 */
	static void setDakaAlarm(JSONObject jo){
		try {
			JSONObject joDaka = jo.getJSONObject("click_next_time_new");
			cancelUpDakaAlarm();
			cancelDownDakaAlarm();
			setDakaAlarmUp(WUtils.safeGetJsonArray(joDaka,"1"));
			setDakaAlarmDown(WUtils.safeGetJsonArray(joDaka,"2"));
		} catch (Exception e) {
		}
	}
	
	static void setDakaAlarmUp(JSONArray ja){
		// When up push is off, the method returns before storing or scheduling, so the saved array
		// and any existing alarm are left untouched.
		if(WQNotifyCheckManager.isNotify("push_clockin_up") == false){
			return;
		}
		int length = ja.length();
		if(length>0){
			try {
				// The full array is saved so that DakaAlarmManager can reschedule it when the
				// switch is turned back on.
				SharedPreferenceDefine.setStringValue("push_clockin_up", ja.toString());
				long time = ja.getLong(0);
				Context c = XApplication.getApplication();
				AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(c,AlarmDakaUpReceiver.class);
				
				JSONArray jaNew = new JSONArray();
				for(int index = 1;index<length;index++){
					jaNew.put(ja.get(index));
				}
				// The up reminder fires 5 minutes before the timestamp. For example, time
				// 1,000,000 s gives 1,000,000,000 − 300,000 = 999,700,000 ms.
				long mills = time*1000 - 60*5*1000;
				long curTime = XApplication.getFixSystemTime();
				// A time already past is dropped by recursing on the remaining entries; each level
				// removes one entry, so an empty array ends the recursion. If less than 4 minutes
				// have passed since the reminder point, a follow-up alarm fires at that 4-minute
				// mark. For example, 60,000 ms past gives a delay of 180,000 ms.
				if(curTime>= mills){//过了闹铃时间
					setDakaAlarmUp(jaNew);
					long timePass = curTime-mills;
					if(timePass < 60*4*1000){
						Intent data = new Intent(c, AlarmDakaUpSecondReceiver.class);
						am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
								SystemClock.elapsedRealtime()+(60*4*1000-timePass),
								PendingIntent.getBroadcast(c, 0, data,PendingIntent.FLAG_UPDATE_CURRENT));
					}
				}else{
					i.putExtra("next_times", jaNew.toString());
					// The same receiver and request code 0 with FLAG_UPDATE_CURRENT give one
					// PendingIntent per receiver, so this replaces any earlier alarm and updates
					// its extras.
					am.set(AlarmManager.RTC_WAKEUP, mills, PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The down reminder uses the generic scheduler with no lead time.
	 */
	static void setDakaAlarmDown(JSONArray ja){
		setDakaAlarm(ja, "push_clockin_down", AlarmDakaReceiver.class);
	}
	
	static void setDakaAlarm(JSONArray ja,String pushKey,Class<?> cls){
		if(WQNotifyCheckManager.isNotify(pushKey) == false){
			return;
		}
		int length = ja.length();
		if(length>0){
			try {
				SharedPreferenceDefine.setStringValue(pushKey, ja.toString());
				long time = ja.getLong(0);
				Context c = XApplication.getApplication();
				AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(c,cls);
				
				JSONArray jaNew = new JSONArray();
				for(int index = 1;index<length;index++){
					jaNew.put(ja.get(index));
				}
				// No offset is applied here, so the alarm fires at the timestamp itself, and the
				// follow-up window is 3 minutes. For example, 120,000 ms past gives a delay of
				// 60,000 ms.
				long mills = time*1000;
				long curTime = XApplication.getFixSystemTime();
				if(curTime>= mills){//过了闹铃时间
					// The recursion stores the shortened array under pushKey, replacing the longer
					// one saved above.
					setDakaAlarm(jaNew, pushKey, cls);
					long timePass = curTime-mills;
					if(timePass < 60*3*1000){
						Intent data = new Intent(c, AlarmDakaSecondReceiver.class);
						am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
								SystemClock.elapsedRealtime()+(60*3*1000-timePass),
								PendingIntent.getBroadcast(c, 0, data,PendingIntent.FLAG_UPDATE_CURRENT));
					}
				}else{
					i.putExtra("next_times", jaNew.toString());
					am.set(AlarmManager.RTC_WAKEUP, mills, PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
