/*
 * Immutable descriptor of one selectable type: its name, passed to IDObject as the id, plus a URL,
 * a lookup key and whether several values may be chosen.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing_dichan.R;

/**
 * 主要用于多类型列表选择情况
 */
public class TypeInfo extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public final String mUrl;
	public final String mFindHttpKey;
	public final boolean mMultiSelect; 
	
	public TypeInfo(String strName,String strUrl,String strKey, boolean bMultiSelect) {
		super(strName);
		mUrl = strUrl;
		mFindHttpKey = strKey;
		mMultiSelect = bMultiSelect;
	}
	
	public String getAllId(){
		// An id of house gives house-all.
		return new StringBuilder(String.valueOf(getId())).append("-all").toString();
	}
	
	public String getGroupId(){
		return new StringBuilder(XApplication.getApplication().getString(R.string.clientmanage_client_by)).append(getId()).toString();
	}

}
