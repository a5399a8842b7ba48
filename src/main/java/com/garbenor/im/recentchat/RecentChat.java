package com.garbenor.im.recentchat;

import com.garbenor.core.IDObject;

/**
 * One entry of the recent chat list: the chat's id, name, last content and time, the activity
 * type that opens it, the count of unread messages and an extra object (stored serialized, so it
 * must be Serializable).
 */
public class RecentChat extends IDObject {

	private static final long serialVersionUID = 1L;

	private String	mName;
	private String	mContent;
	private long	mTime;
	private int		mActivityType;
	private int		mUnreadMessageCount;
	private Object	mExtraObj;

	public RecentChat(String id) {
		super(id);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public int getActivityType() {
		return mActivityType;
	}

	public void setActivityType(int activityType) {
		mActivityType = activityType;
	}

	public int getUnreadMessageCount() {
		return mUnreadMessageCount;
	}

	public void setUnreadMessageCount(int count) {
		mUnreadMessageCount = count;
	}

	public Object getExtraObj() {
		return mExtraObj;
	}

	public void setExtraObj(Object extraObj) {
		mExtraObj = extraObj;
	}
}
