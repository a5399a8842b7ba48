package com.garbenor.waiqing;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

/**
 * A per-user flag stored under a name (e.g. "feedback" once the welcome message is made); it is
 * set while a row with that id exists.
 */
public class TipItem extends IDObject{

	private static final long serialVersionUID = 1L;

	public TipItem(String id) {
		super(id);
	}

	public static void save(String id){
		XDB.getInstance().updateOrInsert(new TipItem(id), true);
	}

	/**
	 * The stored flag, or null when it is not set.
	 */
	public static TipItem read(String id){
		return XDB.getInstance().readById(id, TipItem.class, true);
	}

	public static void delete(String id){
		XDB.getInstance().delete(id, TipItem.class, true);
	}
}
