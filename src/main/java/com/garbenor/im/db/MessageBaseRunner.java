package com.garbenor.im.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenor.core.EventManager;
import com.garbenor.core.db.XDB;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the runners that keep messages in SQLite: every chat has a table of its own (named by
 * getTableName) in the database of XDB, one row per message keyed by "messageid".
 */
public abstract class MessageBaseRunner implements EventManager.OnEventRunner {

	static final String COLUMN_MESSAGEID	= "messageid";
	static final String COLUMN_TYPE			= "type";
	static final String COLUMN_USERID		= "userid";
	static final String COLUMN_USERNAME		= "username";
	static final String COLUMN_GROUPNAME	= "groupname";
	static final String COLUMN_FROMSELF		= "fromself";
	static final String COLUMN_CONTENT		= "content";
	static final String COLUMN_SENDTIME		= "sendtime";
	static final String COLUMN_READED		= "readed";
	static final String COLUMN_SENDSTATE	= "sendstate";
	static final String COLUMN_FILEPATH		= "filepath";
	static final String COLUMN_URL			= "url";
	static final String COLUMN_LAT			= "lat";
	static final String COLUMN_LNG			= "lng";
	static final String COLUMN_EXTSTRING	= "extstring";
	static final String COLUMN_EXTENSION	= "extension";
	static final String COLUMN_EXTOBJ		= "extobj";

	private static final Set<String> sCreatedTables = new HashSet<String>();

	/**
	 * The table of the chat with the id, kept apart per local user.
	 */
	public static String getTableName(String id) {
		String user = IMKernel.getLocalUser();
		return "message_" + (user == null ? "" : user) + "_" + id;
	}

	protected static SQLiteDatabase getDatabase() {
		return XDB.getInstance().getUserDatabase();
	}

	static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static void ensureTable(SQLiteDatabase db, String table) {
		synchronized (sCreatedTables) {
			if (sCreatedTables.contains(table)) {
				return;
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " ("
					+ COLUMN_MESSAGEID + " TEXT PRIMARY KEY, "
					+ COLUMN_TYPE + " INTEGER, "
					+ COLUMN_USERID + " TEXT, "
					+ COLUMN_USERNAME + " TEXT, "
					+ COLUMN_GROUPNAME + " TEXT, "
					+ COLUMN_FROMSELF + " INTEGER, "
					+ COLUMN_CONTENT + " TEXT, "
					+ COLUMN_SENDTIME + " INTEGER, "
					+ COLUMN_READED + " INTEGER, "
					+ COLUMN_SENDSTATE + " INTEGER, "
					+ COLUMN_FILEPATH + " TEXT, "
					+ COLUMN_URL + " TEXT, "
					+ COLUMN_LAT + " REAL, "
					+ COLUMN_LNG + " REAL, "
					+ COLUMN_EXTSTRING + " TEXT, "
					+ COLUMN_EXTENSION + " INTEGER, "
					+ COLUMN_EXTOBJ + " BLOB)");
			sCreatedTables.add(table);
		}
	}

	/**
	 * Writes the message into its chat's table, replacing the row with the same message id.
	 */
	public static void saveMessage(XMessage xm) {
		String chatId = xm.getOtherSideId();
		if (chatId == null || xm.getType() == XMessage.TYPE_TIME) {
			return;
		}
		SQLiteDatabase db = getDatabase();
		String table = getTableName(chatId);
		ensureTable(db, table);
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_MESSAGEID, xm.getId());
		cv.put(COLUMN_TYPE, xm.getType());
		cv.put(COLUMN_USERID, xm.getUserId());
		cv.put(COLUMN_USERNAME, xm.getUserName());
		cv.put(COLUMN_GROUPNAME, xm.getGroupName());
		cv.put(COLUMN_FROMSELF, xm.isFromSelf() ? 1 : 0);
		cv.put(COLUMN_CONTENT, xm.getContent());
		cv.put(COLUMN_SENDTIME, xm.getSendTime());
		cv.put(COLUMN_READED, xm.isReaded() ? 1 : 0);
		cv.put(COLUMN_SENDSTATE, xm.getSendState());
		cv.put(COLUMN_FILEPATH, xm.getFilePath());
		cv.put(COLUMN_URL, xm.getUrl());
		cv.put(COLUMN_LAT, xm.getLatitude());
		cv.put(COLUMN_LNG, xm.getLongitude());
		cv.put(COLUMN_EXTSTRING, xm.getExtString());
		cv.put(COLUMN_EXTENSION, xm.getExtensionBits());
		byte[] ext = serialize(xm.getExtObj());
		if (ext == null) {
			cv.putNull(COLUMN_EXTOBJ);
		} else {
			cv.put(COLUMN_EXTOBJ, ext);
		}
		db.insertWithOnConflict(quote(table), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Up to count messages of the chat sent before the time (0 = the latest ones), oldest first.
	 */
	public static List<XMessage> readMessages(String id, int fromType, long beforeTime, int count) {
		List<XMessage> ret = new ArrayList<XMessage>();
		MessageCreator creator = new MessageCreator(id, fromType);
		Cursor c = null;
		try {
			String where = null;
			String[] args = null;
			if (beforeTime > 0) {
				where = COLUMN_SENDTIME + "<?";
				args = new String[] { String.valueOf(beforeTime) };
			}
			c = getDatabase().query(quote(getTableName(id)), null, where, args, null, null,
					COLUMN_SENDTIME + " DESC", String.valueOf(count));
			while (c.moveToNext()) {
				ret.add(creator.createFromCursor(c));
			}
		} catch (Exception e) {
			// no table yet: the chat has no messages
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Collections.reverse(ret);
		return ret;
	}

	/**
	 * Marks every received message of the chat as read.
	 */
	public static void setAllReaded(String id) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_READED, 1);
			getDatabase().update(quote(getTableName(id)), cv, COLUMN_READED + "=?", new String[] { "0" });
		} catch (Exception e) {
			// no table yet
		}
	}

	/**
	 * Removes every message of the chat.
	 */
	public static void deleteMessages(String id) {
		try {
			getDatabase().delete(quote(getTableName(id)), null, null);
		} catch (Exception e) {
			// no table yet
		}
	}

	private static byte[] serialize(Object obj) {
		if (obj == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
