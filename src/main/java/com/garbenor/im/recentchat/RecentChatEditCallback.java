package com.garbenor.im.recentchat;

/**
 * Changes a recent chat in RecentChatManager.editRecentChat.
 */
public interface RecentChatEditCallback {
	/**
	 * @return true to store the change
	 */
	public boolean onEditRecentChat(RecentChat rc);
}
