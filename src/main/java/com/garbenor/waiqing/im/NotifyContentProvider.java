package com.garbenor.waiqing.im;

import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.ContentProvider;

/**
 * Recent chat text of a notify message (task reminder, daily/weekly/monthly report notice): its
 * text as the server wrote it.
 */
public class NotifyContentProvider implements ContentProvider{

	@Override
	public String getContent(XMessage message) {
		return message.getContent() == null ? "" : message.getContent();
	}
}
