package com.garbenor.waiqing;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the items a user picked lately in a per-user table, most recent first.
 */
public class RecentUseHelper {

	/**
	 * Stores the item as the most recently used one of the table (an older row with the same id is
	 * replaced) and drops the oldest rows beyond maxCount.
	 */
	public static synchronized void save(IDObject item, String tableName, int maxCount){
		if(item == null){
			return;
		}
		XDB db = XDB.getInstance();
		// A replaced row is written anew, so rowid order is the order of use.
		db.updateOrInsert(tableName, item, true);
		List<IDObject> all = db.readAll(tableName, null, true);
		for(int index = 0; index < all.size() - maxCount; ++index){
			db.delete(tableName, all.get(index).getId());
		}
	}

	/**
	 * The items of the table, most recently used first.
	 */
	public static synchronized <T> List<T> readAll(String tableName){
		List<T> list = new ArrayList<T>(XDB.getInstance().<T>readAll(tableName, null, true));
		Collections.reverse(list);
		return list;
	}
}
