package com.garbenor.im.recentchat;

/**
 * Turns an object (e.g. an XMessage) into the recent chat it belongs to; registered with
 * RecentChatManager.registerRecentChatProvider for the object's class.
 */
public interface RecentChatProvider {

	/**
	 * The id of the recent chat of the object; null when the object makes no recent chat.
	 */
	public String getId(Object obj);

	/**
	 * Writes what the object says into the recent chat (name, content, time, activity type,
	 * unread count).
	 */
	public void onHandleRecentChat(RecentChat rc, Object obj);
}
