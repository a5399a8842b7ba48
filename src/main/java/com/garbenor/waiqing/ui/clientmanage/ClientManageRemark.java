/*
 * Holds one remark on a client: author name, avatar, text, time and uid. Each constructor formats
 * the time once and caches the string for getDetailTimeShow.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientManageRemark extends IDObject{
	private static final long serialVersionUID = 1L;
	public String name;
	public String avatar;
	public String remark;
	public long time;
	public String uid;
	
	private String mDetailTimeShow;
	
	/**
	 * "id" is required, since getString throws JSONException when it is missing. The other fields
	 * are filled by JsonParseUtils.parse before the time is formatted.
	 */
	public ClientManageRemark(JSONObject jo) throws JSONException{
		super(jo.getString("id"));
		JsonParseUtils.parse(jo, this);
		mDetailTimeShow = DateFormatUtils.formatBarsYMdHm(this.time);
	}
	
	/**
	 * Builds a remark with only an id and a time; the text fields stay null.
	 */
	public ClientManageRemark(String id,long time) {
		super(id);
		this.time = time;
		mDetailTimeShow = DateFormatUtils.formatBarsYMdHm(this.time);
	}
	
	public String getDetailTimeShow(){
		return mDetailTimeShow;
	}

}
