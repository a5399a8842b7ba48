package com.garbenor.im;

import android.text.TextUtils;

import com.garbenor.im.db.MessageBaseRunner;

import java.io.Serializable;
import java.util.UUID;

/**
 * One chat message. For a one-to-one chat (from type 1) the user id is the other side of the
 * chat, whichever way the message went; for a group chat (from type 2 or 3) the group id names
 * the chat and the user id is the sender.
 */
public class XMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_TEXT		= 1;
	public static final int TYPE_PHOTO		= 2;
	public static final int TYPE_LOCATION	= 6;
	/** a line from the system, e.g. about group changes; drawn centred */
	public static final int TYPE_PROMPT		= 10;
	/** a time row the message list puts between messages; never stored */
	public static final int TYPE_TIME		= 11;

	public static final int FROMTYPE_SINGLE		= 1;
	public static final int FROMTYPE_GROUP		= 2;

	public static final int SENDSTATE_SENDING	= 1;
	public static final int SENDSTATE_SUCCESS	= 2;
	public static final int SENDSTATE_FAIL		= 3;

	private String	mId;
	private int		mType;
	private int		mFromType = FROMTYPE_SINGLE;
	private String	mUserId;
	private String	mUserName;
	private String	mGroupId;
	private String	mGroupName;
	private boolean	mFromSelf;
	private String	mContent;
	private long	mSendTime;
	private boolean	mReaded;
	private int		mSendState = SENDSTATE_SUCCESS;
	private String	mFilePath;
	private String	mUrl;
	private double	mLat;
	private double	mLng;
	private String	mExtString;
	private Object	mExtObj;
	private int		mExtension;

	public XMessage(String id, int type) {
		mId = id;
		mType = type;
	}

	public static String buildMessageId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * A copy with a new id, for sending the same content again.
	 */
	public XMessage copyWithNewId() {
		XMessage xm = new XMessage(buildMessageId(), mType);
		xm.mContent = mContent;
		xm.mFilePath = mFilePath;
		xm.mUrl = mUrl;
		xm.mLat = mLat;
		xm.mLng = mLng;
		xm.mExtString = mExtString;
		xm.mExtObj = mExtObj;
		xm.mExtension = mExtension;
		return xm;
	}

	/**
	 * The id of the chat the message belongs to.
	 */
	public String getOtherSideId() {
		return mFromType == FROMTYPE_SINGLE ? mUserId : mGroupId;
	}

	/**
	 * Writes the message's current state to its chat's table.
	 */
	public void updateDB() {
		MessageBaseRunner.saveMessage(this);
	}

	public String getId() {
		return mId;
	}

	public int getType() {
		return mType;
	}

	public int getFromType() {
		return mFromType;
	}

	public void setFromType(int fromType) {
		mFromType = fromType;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}

	public boolean isFromSelf() {
		return mFromSelf;
	}

	public void setFromSelf(boolean fromSelf) {
		mFromSelf = fromSelf;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public long getSendTime() {
		return mSendTime;
	}

	public void setSendTime(long sendTime) {
		mSendTime = sendTime;
	}

	public boolean isReaded() {
		return mReaded;
	}

	public void setReaded(boolean readed) {
		mReaded = readed;
	}

	public int getSendState() {
		return mSendState;
	}

	public void setSendState(int sendState) {
		mSendState = sendState;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public double getLatitude() {
		return mLat;
	}

	public double getLongitude() {
		return mLng;
	}

	public void setLocation(double lat, double lng) {
		mLat = lat;
		mLng = lng;
	}

	public String getExtString() {
		return mExtString;
	}

	public void setExtString(String extString) {
		mExtString = extString;
	}

	/**
	 * An object kept with the message; it is stored serialized, so it must be Serializable.
	 */
	public Object getExtObj() {
		return mExtObj;
	}

	public void setExtObj(Object extObj) {
		mExtObj = extObj;
	}

	/**
	 * One of 32 flags kept with the message (index 0 to 31).
	 */
	public boolean getExtention(int index) {
		return (mExtension & (1 << index)) != 0;
	}

	public void setExtension(int index, boolean value) {
		if (value) {
			mExtension |= (1 << index);
		} else {
			mExtension &= ~(1 << index);
		}
	}

	public int getExtensionBits() {
		return mExtension;
	}

	public void setExtensionBits(int bits) {
		mExtension = bits;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof XMessage)) {
			return false;
		}
		return TextUtils.equals(mId, ((XMessage) o).mId);
	}

	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}
}
