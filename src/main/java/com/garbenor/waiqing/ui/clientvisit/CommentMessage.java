/*
 * Comment entry built from one JSON object: the required "id" key becomes the IDObject id
 * (getString throws JSONException when it is absent), then JsonParseUtils fills the public fields
 * from the same object.
 */
package com.garbenor.waiqing.ui.clientvisit;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentMessage extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public String avatar;
	public long time;
	public String cli_name;
	public String cli_id;
	public String content;
	public String visit_id;
	public String uid;
	public String uname;
	public String visit_uname;

	public CommentMessage(JSONObject jo) throws JSONException {
		super(jo.getString("id"));
		JsonParseUtils.parse(jo, this);
	}

	@Override
	public String toString() {
		// Debug text only; visit_uname is left out of it.
		return "CommentMessage [avatar=" + avatar + ", time=" + time
				+ ", cli_name=" + cli_name + ", cli_id=" + cli_id
				+ ", content=" + content + ", visit_id=" + visit_id + ", uid="
				+ uid + ", uname=" + uname + ", mId=" + mId + "]";
	}
}
