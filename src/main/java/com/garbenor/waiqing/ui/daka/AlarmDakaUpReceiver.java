/*
 * Handles the first up check-in alarm. It posts a notification under NotifyId_Up that opens
 * MainActivity through a single-task intent, vibrating and playing sound per the IM settings. It
 * then schedules the next up alarm from the "next_times" extra and shows the alarm dialog. Last,
 * it sets a reminder that fires AlarmDakaUpSecondReceiver four minutes later.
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
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONArray;

public class AlarmDakaUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.ic_launcher,context.getString(R.string.daka_alarm_tip1), System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		if(IMConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
			// Vibration is added only when the setting is on; otherwise defaults stay unset.
			n.defaults = Notification.DEFAULT_VIBRATE;
		}
		Intent i = SystemUtils.createSingleTaskIntent(context, MainActivity.class);
		n.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.daka_alarm_tip1), 
				PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
		
		// A different id from the down alarms, so both kinds can show at once; the up second
		// reminder reuses this id and replaces this notification.
		nm.notify(DakaUtils.NotifyId_Up, n);
		if(IMConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
			SoundPlayManager.playSound(R.raw.daka_alarm);
		}
		
		String next_times = intent.getStringExtra("next_times");
		JSONArray ja = WUtils.safeToJsonArray(next_times); 
		// The next up alarm comes from the parsed "next_times" array, set before the dialog and
		// reminder.
		DakaUtils.setDakaAlarmUp(ja);
		
		AlarmDakaActivity.launch(R.string.daka_alarm_dialog_tip1);
		
		//设置再次提醒上班的闹铃
		Intent data = new Intent(context, AlarmDakaUpSecondReceiver.class);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 4*60*1000 = 240000 ms, one minute later than the down reminder's 180000 ms. The
		// PendingIntent targets a different receiver class, so it does not replace a pending down
		// reminder, only an earlier up one.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+4*60*1000, 
				PendingIntent.getBroadcast(context, 0, data, 
						PendingIntent.FLAG_UPDATE_CURRENT));
	}

}
