/*
 * Check-in record with package-private fields for the user, times, type, status, location and
 * explanation, plus lists of picture strings and of leave and travel entries. The annotations tell
 * the JSON parser which item type each list holds. The constructor sets only the id, so other
 * fields keep their defaults until filled elsewhere.
 */
package com.garbenor.waiqing.ui.daka;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CheckInRecord extends IDObject{


	private static final long serialVersionUID = 1L;
	
	static class OtherInfo implements Serializable{
		
		private static final long serialVersionUID = 1L;

		public String id;
		public String remark;
	}
	
	String uid;
	String uname;
	long checkin;
	String remark;
	int type;
	long day;
	String status;
	String location;
	int data_type;
	String explain;
	@JsonAnnotation(listItem=String.class)
	List<String> pics = new ArrayList<String>();
	@JsonAnnotation(listItem=OtherInfo.class)
	List<OtherInfo> leave = new ArrayList<OtherInfo>();
	@JsonAnnotation(listItem=OtherInfo.class)
	List<OtherInfo> travel = new ArrayList<OtherInfo>();
	boolean is_click_rang;

	public CheckInRecord(String id) throws JSONException {
		super(id);
	}
}
