/*
 * Stored record holding the highest item id a reader has seen, used to decide whether an item
 * counts as read.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;

@XDBImplementation(extField=true)
public class ReadInfo extends IDObject{
	
	private static final long serialVersionUID = 1L;
	
	@XDBAnnotation(extField=true)
	public long mReadedId;
	
	public long mReadedStarId;
	
	public ReadInfo(String id) {
		super(id);
	}

	public ReadInfo(String id,long readedId) {
		super(id);
		mReadedId = readedId;
	}
	
	public long getReadedId() {
		return mReadedId;
	}
	
	public boolean hasRead(long curId){
		return hasRead(curId, getReadedId());
	}
	
	/**
	 * An id counts as read when it is at or below the stored id: with readedId 10, ids 9 and 10
	 * are read and 11 is not.
	 */
	public static boolean hasRead(long curId,long readedId){
		return curId <= readedId;
	}
}
