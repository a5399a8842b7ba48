/*
 * Posts the follow-up up check-in reminder, using the second tip text under NotifyId_Up so it
 * replaces the first up notification. It vibrates and plays sound per the IM settings, then shows
 * the second-tip dialog, and schedules nothing further.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenor.common.SoundPlayManager;
import com.garbenor.im.IMConfigManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_dichan.R;

public class AlarmDakaUpSecondReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.ic_launcher,context.getString(R.string.daka_alarm_tip2), System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		if(IMConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
			n.defaults = Notification.DEFAULT_VIBRATE;
		}
		
		// Built the same way as in AlarmDakaUpReceiver, so tapping either up notification opens
		// MainActivity alike.
		Intent i = SystemUtils.createSingleTaskIntent(context, MainActivity.class);
		n.setLatestEventInfo(context, context.getString(R.string.app_name), 
				context.getString(R.string.daka_alarm_tip2), 
				PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
				
		// Shares NotifyId_Up with the first up alarm, so only one up notification is shown.
		nm.notify(DakaUtils.NotifyId_Up, n);
		if(IMConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
			SoundPlayManager.playSound(R.raw.daka_alarm);
		}
		AlarmDakaActivity.launch(R.string.daka_alarm_dialog_tip2);
	}

}
