package com.garbenor.im.db;

import android.database.Cursor;

import com.garbenor.core.db.XDB;
import com.garbenor.im.XMessage;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Builds a message from a row of the table of one chat; the chat's id and from type are not in
 * the row, so they are given here.
 */
public class MessageCreator implements XDB.CursorCreator<XMessage> {

	private final String	mId;
	private final int		mFromType;

	public MessageCreator(String id, int fromType) {
		mId = id;
		mFromType = fromType;
	}

	@Override
	public XMessage createFromCursor(Cursor c) {
		XMessage xm = new XMessage(getString(c, MessageBaseRunner.COLUMN_MESSAGEID),
				getInt(c, MessageBaseRunner.COLUMN_TYPE));
		xm.setFromType(mFromType);
		if (mFromType == XMessage.FROMTYPE_SINGLE) {
			xm.setUserId(mId);
		} else {
			xm.setGroupId(mId);
			xm.setUserId(getString(c, MessageBaseRunner.COLUMN_USERID));
			xm.setGroupName(getString(c, MessageBaseRunner.COLUMN_GROUPNAME));
		}
		xm.setUserName(getString(c, MessageBaseRunner.COLUMN_USERNAME));
		xm.setFromSelf(getInt(c, MessageBaseRunner.COLUMN_FROMSELF) == 1);
		xm.setContent(getString(c, MessageBaseRunner.COLUMN_CONTENT));
		xm.setSendTime(getLong(c, MessageBaseRunner.COLUMN_SENDTIME));
		xm.setReaded(getInt(c, MessageBaseRunner.COLUMN_READED) == 1);
		int state = getInt(c, MessageBaseRunner.COLUMN_SENDSTATE);
		// a message still sending when the app stopped did not get through
		xm.setSendState(state == XMessage.SENDSTATE_SENDING ? XMessage.SENDSTATE_FAIL : state);
		xm.setFilePath(getString(c, MessageBaseRunner.COLUMN_FILEPATH));
		xm.setUrl(getString(c, MessageBaseRunner.COLUMN_URL));
		int lat = c.getColumnIndex(MessageBaseRunner.COLUMN_LAT);
		int lng = c.getColumnIndex(MessageBaseRunner.COLUMN_LNG);
		if (lat >= 0 && lng >= 0) {
			xm.setLocation(c.getDouble(lat), c.getDouble(lng));
		}
		xm.setExtString(getString(c, MessageBaseRunner.COLUMN_EXTSTRING));
		xm.setExtensionBits(getInt(c, MessageBaseRunner.COLUMN_EXTENSION));
		int ext = c.getColumnIndex(MessageBaseRunner.COLUMN_EXTOBJ);
		if (ext >= 0 && !c.isNull(ext)) {
			xm.setExtObj(deserialize(c.getBlob(ext)));
		}
		return xm;
	}

	private static String getString(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? null : c.getString(i);
	}

	private static int getInt(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
	}

	private static long getLong(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
	}

	private static Object deserialize(byte[] data) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
