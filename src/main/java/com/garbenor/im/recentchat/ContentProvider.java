package com.garbenor.im.recentchat;

import com.garbenor.im.XMessage;

/**
 * The text that stands for a message of one type in the recent chat list (and notifications);
 * registered with XMessageRecentChatProvider.registerMessageTypeContentProvider.
 */
public interface ContentProvider {
	public String getContent(XMessage message);
}
