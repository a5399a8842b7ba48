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
		ShadowAlarmManager.ScheduledAlarm up = alarm(AlarmDakaUpReceiver.class);
		assertNotNull(up);
		// 09:00 start, 5 minutes ahead
		assertEquals(eight + 55 * 60 * 1000L, up.getTriggerAtMs());

		appInFront();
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

	/** The end-of-work reminder (at 18:00) chains the next end times and leaves the start alarm as it was. */
	@Test
	public void endReminderKeepsStartAlarm() throws Exception {
		long eight = setServerTime(2025, 3, 12, 8, 0);
		signIn(USER);
		ShadowAlarmManager.ScheduledAlarm down = alarm(AlarmDakaReceiver.class);
		assertEquals(eight + 10 * 3600 * 1000L, down.getTriggerAtMs());

		setServerTime(2025, 3, 12, 18, 0);
		appInFront();
		down.operation.send();
		next();
		assertEquals(eight + 55 * 60 * 1000L, alarm(AlarmDakaUpReceiver.class).getTriggerAtMs());
		// the next end, Thursday 18:00
		assertEquals(eight + 34 * 3600 * 1000L, alarm(AlarmDakaReceiver.class).getTriggerAtMs());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("打卡提醒", shadowOf(nm).getNotification(DakaUtils.NotifyId_Down).tickerText.toString());
		assertEquals("打卡时间到了，记得打卡哦！",
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/** The alarm set for the receiver, or null. */
	static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
				found = a;
			}
		}
		return found;
	}

	/** The app is in front, so a reminder opens over it. */
	static void appInFront() {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}
}
