/*
 * Holds a list of store plan records under an id. The constructor copies the given records into
 * its own list, and passing a null list throws.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity.Record;

import java.util.ArrayList;
import java.util.List;

public class OfflineStorePlan extends IDObject{
	
	private static final long serialVersionUID = 1L;
	
	public final ArrayList<Record> mRecords = new ArrayList<Record>();
	
	public OfflineStorePlan(String id,List<Record> records){
		super(id);
		mRecords.addAll(records);
	}

}
