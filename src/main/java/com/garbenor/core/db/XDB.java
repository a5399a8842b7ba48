package com.garbenor.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores IDObjects in the device's SQLite database: one table per class (or per name given),
 * one row per object with its id, the serialized object, and a column for each field marked
 * {@code @XDBAnnotation(extField = true)}.
 * <p>
 * The trailing boolean bUser of the methods keeps the table apart per logged-in user
 * (XApplication.getLoginUserId()); the methods without it use true. Values always go into SQL as
 * parameters; a where clause given by the caller is used as it is.
 */
public class XDB {

	/**
	 * Builds an item from a row of a table read with readItem.
	 */
	public static interface CursorCreator<T> {
		public T createFromCursor(Cursor c);
	}

	private static final String DB_NAME = "xdb.db";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_DATA = "data";

	private static XDB sInstance;

	private final SQLiteOpenHelper			mHelper;
	// table -> known columns
	private final Map<String, Set<String>>	mMapTableToColumns = new HashMap<String, Set<String>>();

	public static synchronized XDB getInstance() {
		if (sInstance == null) {
			sInstance = new XDB();
		}
		return sInstance;
	}

	private XDB() {
		mHelper = new SQLiteOpenHelper(XApplication.getApplication(), DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * The table objects of the class are kept in.
	 */
	public static String getTableName(Class<?> c) {
		return c.getName().replace('.', '_').replace('$', '_');
	}

	/**
	 * The writable database all tables live in, for tables a caller manages itself (see
	 * readItem); their names are used as given.
	 */
	public SQLiteDatabase getUserDatabase() {
		return mHelper.getWritableDatabase();
	}

	// ---- write ----

	public boolean updateOrInsert(IDObject obj, boolean bUser) {
		return obj != null && updateOrInsert(getTableName(obj.getClass()), obj, bUser);
	}

	public boolean updateOrInsert(String tableName, IDObject obj) {
		return updateOrInsert(tableName, obj, true);
	}

	/**
	 * Writes the object under its id, replacing an older row with the same id.
	 */
	public synchronized boolean updateOrInsert(String tableName, IDObject obj, boolean bUser) {
		if (obj == null || obj.getId() == null) {
			return false;
		}
		try {
			String table = physicalName(tableName, bUser);
			List<Field> extFields = getExtFields(obj.getClass());
			SQLiteDatabase db = getUserDatabase();
			ensureTable(db, table, extFields);
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_ID, obj.getId());
			cv.put(COLUMN_DATA, serialize(obj));
			for (Field f : extFields) {
				putValue(cv, f.getName(), f.get(obj));
			}
			return db.insertWithOnConflict(quote(table), null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void delete(String id, Class<?> c, boolean bUser) {
		delete(getTableName(c), id, bUser);
	}

	public void delete(String tableName, String id) {
		delete(tableName, id, true);
	}

	private synchronized void delete(String tableName, String id, boolean bUser) {
		if (id == null) {
			return;
		}
		try {
			getUserDatabase().delete(quote(physicalName(tableName, bUser)), COLUMN_ID + "=?", new String[] { id });
		} catch (Exception e) {
			// no table yet: nothing to delete
		}
	}

	public void deleteAll(Class<?> c, boolean bUser) {
		deleteAll(getTableName(c), bUser);
	}

	public synchronized void deleteAll(String tableName, boolean bUser) {
		try {
			getUserDatabase().delete(quote(physicalName(tableName, bUser)), null, null);
		} catch (Exception e) {
			// no table yet
		}
	}

	// ---- read ----

	public <T> T readById(String id, Class<T> c, boolean bUser) {
		return c.cast(readById(getTableName(c), id, bUser));
	}

	public synchronized Object readById(String tableName, String id, boolean bUser) {
		if (id == null) {
			return null;
		}
		List<Object> list = query(physicalName(tableName, bUser), COLUMN_ID + "=?", new String[] { id }, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> readAll(Class<T> c, boolean bUser) {
		return readAll(getTableName(c), null, bUser);
	}

	/**
	 * Objects of the table in the order they were first written; where may be null.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> readAll(String tableName, String where, boolean bUser) {
		return (List<T>) query(physicalName(tableName, bUser), where, null, "rowid", null);
	}

	public <T> List<T> readAllOrderById(Class<T> c, boolean bDesc, boolean bUser) {
		return readAllOrderById(getTableName(c), null, bDesc, bUser);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> readAllOrderById(String tableName, String where, boolean bDesc, boolean bUser) {
		return (List<T>) query(physicalName(tableName, bUser), where, null,
				COLUMN_ID + (bDesc ? " DESC" : " ASC"), null);
	}

	/**
	 * Objects whose id matches the SQL LIKE pattern (e.g. "abc-%").
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> readAllIdLike(Class<T> c, String idPattern, boolean bUser) {
		return (List<T>) query(physicalName(getTableName(c), bUser), COLUMN_ID + " LIKE ?",
				new String[] { idPattern }, "rowid", null);
	}

	public <T> HashMap<String, T> readAllToMap(Class<T> c, boolean bUser) {
		return readAllToMap(getTableName(c), bUser);
	}

	/**
	 * Objects of the table by id, in the order they were first written.
	 */
	public synchronized <T extends Object> HashMap<String, T> readAllToMap(String tableName, boolean bUser) {
		List<T> list = readAll(tableName, null, bUser);
		return toMap(list);
	}

	public synchronized <T> HashMap<String, T> readAllToMapIdLike(Class<T> c, String idPattern, boolean bUser) {
		return toMap(readAllIdLike(c, idPattern, bUser));
	}

	public <T> T readFirst(Class<T> c, boolean bUser) {
		List<Object> list;
		synchronized (this) {
			list = query(physicalName(getTableName(c), bUser), null, null, "rowid", "1");
		}
		return list.isEmpty() ? null : c.cast(list.get(0));
	}

	public int readCount(Class<?> c, boolean bUser) {
		return readCount(getTableName(c), null, bUser);
	}

	public int readCount(String tableName, boolean bUser) {
		return readCount(tableName, null, bUser);
	}

	public synchronized int readCount(String tableName, String where, boolean bUser) {
		Cursor cursor = null;
		try {
			cursor = getUserDatabase().rawQuery("SELECT COUNT(*) FROM " + quote(physicalName(tableName, bUser))
					+ (where == null ? "" : " WHERE " + where), null);
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The first row of a table the caller manages (name used as given), built by the creator;
	 * null when the table does not exist or no row matches.
	 */
	public synchronized <T> T readItem(String tableName, String where, CursorCreator<T> creator) {
		Cursor cursor = null;
		try {
			cursor = getUserDatabase().query(quote(tableName), null, where, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				return creator.createFromCursor(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// ---- helpers ----

	@SuppressWarnings("unchecked")
	private static <T> HashMap<String, T> toMap(List<T> list) {
		HashMap<String, T> map = new LinkedHashMap<String, T>();
		for (T t : list) {
			if (t instanceof IDObject) {
				map.put(((IDObject) t).getId(), t);
			}
		}
		return map;
	}

	private List<Object> query(String table, String where, String[] args, String orderBy, String limit) {
		List<Object> ret = new ArrayList<Object>();
		Cursor cursor = null;
		try {
			cursor = getUserDatabase().query(quote(table), new String[] { COLUMN_DATA }, where, args,
					null, null, orderBy, limit);
			while (cursor.moveToNext()) {
				Object o = deserialize(cursor.getBlob(0));
				if (o != null) {
					ret.add(o);
				}
			}
		} catch (Exception e) {
			// no such table (nothing stored yet) or a where clause it cannot answer
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	private static String physicalName(String tableName, boolean bUser) {
		if (bUser) {
			String user = XApplication.getLoginUserId();
			if (user != null && user.length() > 0) {
				return tableName + "__u_" + user;
			}
		}
		return tableName;
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private void ensureTable(SQLiteDatabase db, String table, List<Field> extFields) {
		Set<String> columns = mMapTableToColumns.get(table);
		if (columns == null) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + COLUMN_ID
					+ " TEXT PRIMARY KEY, " + COLUMN_DATA + " BLOB)");
			columns = new HashSet<String>();
			Cursor c = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
			try {
				int index = c.getColumnIndex("name");
				while (c.moveToNext()) {
					columns.add(c.getString(index));
				}
			} finally {
				c.close();
			}
			mMapTableToColumns.put(table, columns);
		}
		for (Field f : extFields) {
			if (!columns.contains(f.getName())) {
				db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(f.getName())
						+ " " + columnType(f.getType()));
				columns.add(f.getName());
			}
		}
	}

	private static String columnType(Class<?> c) {
		if (c == int.class || c == long.class || c == short.class || c == byte.class || c == boolean.class
				|| c == Integer.class || c == Long.class || c == Short.class || c == Byte.class
				|| c == Boolean.class) {
			return "INTEGER";
		}
		if (c == float.class || c == double.class || c == Float.class || c == Double.class) {
			return "REAL";
		}
		return "TEXT";
	}

	private static void putValue(ContentValues cv, String key, Object v) {
		if (v == null) {
			cv.putNull(key);
		} else if (v instanceof Boolean) {
			cv.put(key, ((Boolean) v) ? 1 : 0);
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			cv.put(key, ((Number) v).intValue());
		} else if (v instanceof Long) {
			cv.put(key, (Long) v);
		} else if (v instanceof Float || v instanceof Double) {
			cv.put(key, ((Number) v).doubleValue());
		} else {
			cv.put(key, String.valueOf(v));
		}
	}

	private static List<Field> getExtFields(Class<?> c) {
		List<Field> ret = new ArrayList<Field>();
		XDBImplementation impl = c.getAnnotation(XDBImplementation.class);
		boolean bSuper = impl != null && impl.extField();
		Class<?> cur = c;
		while (cur != null && cur != Object.class) {
			for (Field f : cur.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				XDBAnnotation a = f.getAnnotation(XDBAnnotation.class);
				if (a != null && a.extField()) {
					f.setAccessible(true);
					ret.add(f);
				}
			}
			if (!bSuper) {
				break;
			}
			cur = cur.getSuperclass();
		}
		return ret;
	}

	private static byte[] serialize(Object obj) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.close();
		return bos.toByteArray();
	}

	private static Object deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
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
