package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.garbenor.waiqing.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Reminders: the login reply's coming clock-in times set the alarms (5 minutes before a start);
 * a fired alarm notifies, opens the reminder, and the reminder leads to the clock-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DakaAlarmTest extends AttendanceTestBase {

	@Test
	public void startReminderFiresFiveMinutesBefore() throws Exception {
		long eight = setServerTime(2025, 3, 12, 8, 0);
		signIn(USER);
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm up = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (AlarmDakaUpReceiver.class.getName().equals(i.getComponent().getClassName())) {
				up = a;
			}
		}
		assertNotNull(up);
		// 09:00 start, 5 minutes ahead
		assertEquals(eight + 55 * 60 * 1000L, up.getTriggerAtMs());

		// the app is in front, so the reminder opens over it
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		up.operation.send();
		AlarmDakaActivity reminder = next();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(DakaUtils.NotifyId_Up);
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		Dialog dialog = ShadowDialog.getLatestDialog();
		click(((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
		Intent go = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DakaActivity.class.getName(), go.getComponent().getClassName());
		assertNotNull(reminder);
	}
}
