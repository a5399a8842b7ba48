package com.garbenor.im.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.garbenor.im.ui.simpleimpl.GroupChatActivity;
import com.garbenor.im.ui.simpleimpl.SingleChatActivity;

/**
 * The activity that opens a chat of each type: 1 = one-to-one chat, 2 = group chat, 3 = org
 * group chat, further types as the app registers them. A type without an activity opens as a
 * one-to-one chat. The chat gets the extras "id" and "name".
 */
public class ActivityType {

	private static final SparseArray<Class<? extends Activity>> sMapTypeToClass = new SparseArray<Class<? extends Activity>>();

	static {
		sMapTypeToClass.put(1, SingleChatActivity.class);
		sMapTypeToClass.put(2, GroupChatActivity.class);
	}

	/**
	 * Replaces the activity of the type (e.g. with the app's own subclass).
	 */
	public static synchronized void registerActivityClass(int type, Class<? extends Activity> c) {
		sMapTypeToClass.put(type, c);
	}

	public static synchronized Class<? extends Activity> getActivityClass(int type) {
		Class<? extends Activity> c = sMapTypeToClass.get(type);
		return c == null ? sMapTypeToClass.get(1) : c;
	}

	public static Intent buildChatIntent(Context context, int type, String id, String name) {
		Intent intent = new Intent(context, getActivityClass(type));
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		return intent;
	}

	public static void launchChatActivity(Context context, int type, String id, String name) {
		Intent intent = buildChatIntent(context, type, id, name);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
