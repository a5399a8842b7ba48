package com.garbenor.im.recentchat;

import android.text.TextUtils;
import android.util.SparseArray;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMContact;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;

/**
 * The recent chat of a message is its chat (the other user, or the group); its content is the
 * message's text, or what the ContentProvider registered for the message type gives.
 */
public class XMessageRecentChatProvider implements RecentChatProvider {

	private static final SparseArray<ContentProvider> sMapTypeToContentProvider = new SparseArray<ContentProvider>();

	/**
	 * A later registration for the same type replaces the earlier one.
	 */
	public static void registerMessageTypeContentProvider(int msgType, ContentProvider provider) {
		synchronized (sMapTypeToContentProvider) {
			sMapTypeToContentProvider.put(msgType, provider);
		}
	}

	/**
	 * The text of the message as its type's ContentProvider gives it; without one, the text,
	 * or "[photo]" / "[location] ..." for those types.
	 */
	public static String getContentByProvider(XMessage message) {
		ContentProvider provider;
		synchronized (sMapTypeToContentProvider) {
			provider = sMapTypeToContentProvider.get(message.getType());
		}
		if (provider != null) {
			return provider.getContent(message);
		}
		String content = message.getContent() == null ? "" : message.getContent();
		XApplication app = XApplication.getApplication();
		if (app != null) {
			if (message.getType() == XMessage.TYPE_PHOTO) {
				return "[" + app.getString(com.garbenor.library.R.string.photo) + "]";
			} else if (message.getType() == XMessage.TYPE_LOCATION) {
				return "[" + app.getString(com.garbenor.library.R.string.location) + "] " + content;
			}
		}
		return content;
	}

	@Override
	public String getId(Object obj) {
		return ((XMessage) obj).getOtherSideId();
	}

	public String getContent(XMessage message) {
		return getContentByProvider(message);
	}

	@Override
	public void onHandleRecentChat(RecentChat rc, Object obj) {
		XMessage xm = (XMessage) obj;
		String name;
		if (xm.getFromType() == XMessage.FROMTYPE_SINGLE) {
			name = xm.getUserName();
		} else {
			name = xm.getGroupName();
			if (TextUtils.isEmpty(name)) {
				if (xm.getFromType() == XMessage.FROMTYPE_GROUP) {
					IMGroup group = IMKernel.getInstance().getGroup(xm.getGroupId());
					name = group == null ? null : group.getName();
				} else {
					IMContact contact = IMKernel.getInstance().getContact(xm.getGroupId());
					name = contact == null ? null : contact.getName();
				}
			}
		}
		if (!TextUtils.isEmpty(name)) {
			rc.setName(name);
		}
		String content = getContent(xm);
		if (xm.getFromType() != XMessage.FROMTYPE_SINGLE && !xm.isFromSelf()
				&& !TextUtils.isEmpty(xm.getUserName())) {
			content = xm.getUserName() + ": " + content;
		}
		if (xm.getSendTime() >= rc.getTime()) {
			rc.setContent(content);
			rc.setTime(xm.getSendTime());
			rc.setActivityType(xm.getFromType());
		}
		if (!xm.isFromSelf() && !xm.isReaded()) {
			rc.setUnreadMessageCount(rc.getUnreadMessageCount() + 1);
		}
	}
}
