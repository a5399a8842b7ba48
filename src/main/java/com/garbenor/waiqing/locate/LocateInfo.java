package com.garbenor.waiqing.locate;

import android.text.TextUtils;

import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing_dichan.R;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * The user's timed locate settings as /index/location returns them:
 * islocation 1 = positions are uploaded at the upload times, 2 = the leader asks and the user has
 * not agreed yet, other = not located;
 * uptime = the upload times of a day ("HH:mm", an array or a comma separated string);
 * week = the days they apply to, 1 (Monday) to 7 (Sunday), comma separated; empty = every day.
 */
public class LocateInfo extends IDObject{

	private static final long serialVersionUID = 1L;

	public int islocation;

	@JsonAnnotation(listItem = String.class)
	public List<String> uptime = new ArrayList<String>();

	public String week;

	public LocateInfo(JSONObject jo) {
		super("locate_info");
		JsonParseUtils.parse(jo, this);
		if(uptime.isEmpty() && jo.optJSONArray("uptime") == null){
			String times = jo.optString("uptime");
			if(!TextUtils.isEmpty(times)){
				for(String t : times.split(",")){
					if(t.trim().length() > 0){
						uptime.add(t.trim());
					}
				}
			}
		}
		Collections.sort(uptime, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return parseMinutes(lhs) - parseMinutes(rhs);
			}
		});
	}

	/**
	 * E.g. "星期一、星期二 08:30、12:00" (days, then times), for the agree dialog.
	 */
	public String getUploadTimeShow(){
		XApplication app = XApplication.getApplication();
		List<Integer> days = getWeekDays();
		String dayText;
		if(days.size() == 7){
			dayText = app.getString(R.string.locate_every_day);
		}else{
			String[] names = app.getResources().getStringArray(R.array.weeks);
			StringBuilder sb = new StringBuilder();
			for(Integer day : days){
				if(sb.length() > 0){
					sb.append("、");
				}
				// weeks starts with Sunday: day 7 is index 0
				sb.append(names[day % 7]);
			}
			dayText = sb.toString();
		}
		StringBuilder sbTime = new StringBuilder();
		for(String t : uptime){
			if(sbTime.length() > 0){
				sbTime.append("、");
			}
			sbTime.append(t);
		}
		return app.getString(R.string.locate_upload_time_show, dayText, sbTime.toString());
	}

	/**
	 * The first upload time after now (both ms), or 0 when there is none in the coming week.
	 */
	public long getNextUploadTime(long now){
		if(uptime.isEmpty()){
			return 0;
		}
		List<Integer> days = getWeekDays();
		Calendar cal = Calendar.getInstance();
		for(int offset = 0; offset <= 7; ++offset){
			cal.setTimeInMillis(now);
			cal.add(Calendar.DAY_OF_YEAR, offset);
			// Calendar counts Sunday as 1; here Monday is 1 and Sunday 7
			int day = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : cal.get(Calendar.DAY_OF_WEEK) - 1;
			if(!days.contains(day)){
				continue;
			}
			for(String t : uptime){
				int minutes = parseMinutes(t);
				if(minutes < 0){
					continue;
				}
				cal.set(Calendar.HOUR_OF_DAY, minutes / 60);
				cal.set(Calendar.MINUTE, minutes % 60);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				if(cal.getTimeInMillis() > now){
					return cal.getTimeInMillis();
				}
			}
		}
		return 0;
	}

	private List<Integer> getWeekDays(){
		List<Integer> days = new ArrayList<Integer>();
		if(!TextUtils.isEmpty(week)){
			for(String s : week.split(",")){
				try{
					int day = Integer.parseInt(s.trim());
					if(day >= 1 && day <= 7 && !days.contains(day)){
						days.add(day);
					}
				}catch(NumberFormatException e){
				}
			}
			Collections.sort(days);
		}
		if(days.isEmpty()){
			for(int day = 1; day <= 7; ++day){
				days.add(day);
			}
		}
		return days;
	}

	/**
	 * "HH:mm" as minutes of the day, -1 when it is not a time.
	 */
	private static int parseMinutes(String time){
		if(time == null){
			return -1;
		}
		String[] parts = time.trim().split(":");
		try{
			int hour = Integer.parseInt(parts[0].trim());
			int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
			if(hour < 0 || hour > 23 || minute < 0 || minute > 59){
				return -1;
			}
			return hour * 60 + minute;
		}catch(NumberFormatException e){
			return -1;
		}
	}

	/**
	 * Runner for WQEventCode.HTTP_GetLocateInfo: returns the LocateInfo of the signed-in user.
	 */
	public static class GetRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject jo = doPost(event, URLUtils.GetLocateInfo, new RequestParams());
			event.addReturnParam(new LocateInfo(jo));
			event.setSuccess(true);
		}
	}
}
