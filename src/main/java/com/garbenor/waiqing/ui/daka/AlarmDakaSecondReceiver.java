/*
 * Posts the follow-up down check-in reminder, using the second tip text under NotifyId_Down so it
 * replaces the first notification. It vibrates and plays sound per the IM settings, then shows the
 * second-tip dialog, and schedules nothing further.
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
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_dichan.R;

public class AlarmDakaSecondReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.ic_launcher,context.getString(R.string.daka_alarm_tip2), System.currentTimeMillis());
		// Auto-cancel removes the notification once it is tapped.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		if(IMConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
			n.defaults = Notification.DEFAULT_VIBRATE;
		}
		
		Intent i = new Intent(context,MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		n.setLatestEventInfo(context, context.getString(R.string.app_name), 
				context.getString(R.string.daka_alarm_tip2), 
				PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
				
		nm.notify(DakaUtils.NotifyId_Down, n);
		if(IMConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
			SoundPlayManager.playSound(R.raw.daka_alarm);
		}
		// As with the first alarm, the dialog appears only when this app or a home screen is in
		// front.
		AlarmDakaActivity.launch(R.string.daka_alarm_dialog_tip2);
	}

}
