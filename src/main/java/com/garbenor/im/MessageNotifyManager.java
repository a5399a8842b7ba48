package com.garbenor.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.im.recentchat.XMessageRecentChatProvider;
import com.garbenor.im.ui.ActivityType;

/**
 * Tells the user about new messages in the status bar, per chat as switched with setNotify and
 * as IMConfigManager allows (sound, vibration).
 */
public class MessageNotifyManager {

	private static final String CHANNEL_ID = "im_message";
	private static final int NOTIFICATION_ID = 0x1a0;

	private static MessageNotifyManager sInstance;

	public static synchronized MessageNotifyManager getInstance() {
		if (sInstance == null) {
			sInstance = new MessageNotifyManager();
		}
		return sInstance;
	}

	private MessageNotifyManager() {
	}

	private static String getKey(String chatId) {
		return "im_notify_" + IMKernel.getLocalUser() + "_" + chatId;
	}

	/**
	 * Whether new messages of the chat notify; true until switched off.
	 */
	public boolean isNotify(String chatId) {
		return SharedPreferenceDefine.getBooleanValue(getKey(chatId), true);
	}

	public void setNotify(String chatId, boolean notify) {
		SharedPreferenceDefine.setBooleanValue(getKey(chatId), notify);
	}

	/**
	 * A message arrived that is not read yet.
	 */
	public void onNewMessage(XMessage xm) {
		IMConfigManager config = IMConfigManager.getInstance();
		String chatId = xm.getOtherSideId();
		Context context = XApplication.getApplication();
		if (context == null || chatId == null || !config.isReceiveNewMessageNotify() || !isNotify(chatId)) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		boolean sound = config.isReceiveNewMessageSoundNotify();
		boolean vibrate = config.isReceiveNewMessageVibrateNotify();
		String channelId = CHANNEL_ID + (sound ? "" : "_mute") + (vibrate ? "_vibrate" : "");
		NotificationChannel channel = new NotificationChannel(channelId,
				context.getString(com.garbenor.library.R.string.message_center),
				NotificationManager.IMPORTANCE_DEFAULT);
		if (!sound) {
			channel.setSound(null, null);
		}
		channel.enableVibration(vibrate);
		nm.createNotificationChannel(channel);

		String name = xm.getFromType() == XMessage.FROMTYPE_SINGLE ? xm.getUserName() : xm.getGroupName();
		if (TextUtils.isEmpty(name)) {
			name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		Intent intent = ActivityType.buildChatIntent(context, xm.getFromType(), chatId, name);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, chatId.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		int defaults = 0;
		if (config.isReceiveNewMessageSoundNotify()) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (config.isReceiveNewMessageVibrateNotify()) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		@SuppressWarnings("deprecation")
		Notification n = new Notification.Builder(context, channelId)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(name)
				.setContentText(XMessageRecentChatProvider.getContentByProvider(xm))
				.setWhen(xm.getSendTime())
				.setAutoCancel(true)
				.setDefaults(defaults)
				.setContentIntent(pi)
				.build();
		nm.notify(NOTIFICATION_ID, n);
	}
}
