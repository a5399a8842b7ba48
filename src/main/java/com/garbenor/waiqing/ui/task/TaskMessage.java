/*
 * One reply on a task, built from a JSON object: the id comes from its "id" key and
 * JsonParseUtils.parse fills the other fields.
 */
package com.garbenor.waiqing.ui.task;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskMessage extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public String avatar;
	public long time;
	public String content;
	public String task_id;
	public String summa_id;
	public String uid;
	public String uname;
	
	/**
	 * Throws JSONException when "id" is absent, before any field is parsed.
	 */
	public TaskMessage(JSONObject jobj) throws JSONException{
		super(jobj.getString("id"));
		JsonParseUtils.parse(jobj, this);
	}

	@Override
	public String toString() {
		return "TaskMessage [avatar=" + avatar + ", time=" + time
				+ ", content=" + content + ", task_id=" + task_id
				+ ", summa_id=" + summa_id + ", uid=" + uid + ", uname="
				+ uname + ", mId=" + mId + "]";
	}
	
}
