package com.garbenor.waiqing.ui;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One comment (or reply) on an item such as a work report, a visit or a task summary.
 * reports_id is the id of the commented item; the server lists do not carry it, so callers set
 * it after parsing.
 */
public class Comment extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public String uid;
	public String uname;
	public String avatar;
	public String content;
	public long time;
	public String reports_id;
	
	/**
	 * Display time, formatted once when the comment is built.
	 */
	public String mTimeShow;
	
	/**
	 * Throws when "id" is missing; the other fields are filled from the matching keys.
	 */
	public Comment(JSONObject jo) throws JSONException{
		super(jo.getString("id"));
		JsonParseUtils.parse(jo, this);
		mTimeShow = time == 0 ? "" : DateFormatUtils.formatBarsYMdHm(time);
	}
}
