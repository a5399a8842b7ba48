/*
 * Handles the first down check-in alarm. It posts a notification under NotifyId_Down that opens
 * MainActivity, vibrating and playing the alarm sound when the IM settings allow. It then
 * schedules the next down alarm from the "next_times" extra and shows the alarm dialog. Last, it
 * sets a one-shot reminder that fires AlarmDakaSecondReceiver three minutes later.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garbenor.common.SoundPlayManager;
import com.garbenor.im.IMConfigManager;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONArray;

public class AlarmDakaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.ic_launcher,context.getString(R.string.daka_alarm_tip1), System.currentTimeMillis());
		// Assigned rather than OR-ed, so this is the only flag; the notification disappears once
		// tapped.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		if(IMConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
			n.defaults = Notification.DEFAULT_VIBRATE;
		}
		Intent i = new Intent(context,MainActivity.class);
		// CLEAR_TOP with NEW_TASK brings an existing MainActivity forward instead of stacking
		// another copy on top of it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		n.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.daka_alarm_tip1), 
				PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
		
		// Same id as the second reminder, so the later notification replaces this one rather than
		// adding another.
		nm.notify(DakaUtils.NotifyId_Down, n);
		if(IMConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
			SoundPlayManager.playSound(R.raw.daka_alarm);
		}
		
		String next_times = intent.getStringExtra("next_times");
		// The extra carries the upcoming times as a JSON array string, parsed here and handed on
		// to schedule the following alarm.
		JSONArray ja = WUtils.safeToJsonArray(next_times); 
		DakaUtils.setDakaAlarmDown(ja);
		AlarmDakaActivity.launch(R.string.daka_alarm_dialog_tip1);
		
		//设置再次提醒的闹铃
		Intent data = new Intent(context, AlarmDakaSecondReceiver.class);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 3*60*1000 = 180000 ms past the current elapsed time since boot, waking the device if
		// asleep; an equal PendingIntent (same receiver, request code 0) replaces any pending
		// reminder instead of adding one.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+3*60*1000, 
				PendingIntent.getBroadcast(context, 0, data, 
						PendingIntent.FLAG_UPDATE_CURRENT));
	}

}
