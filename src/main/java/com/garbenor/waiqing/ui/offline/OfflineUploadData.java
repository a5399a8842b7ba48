/*
 * Holds one queued offline upload: its form values by field name, an id read from their "id"
 * entry, and upload error texts.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;

import java.util.HashMap;

public class OfflineUploadData extends IDObject{

	private static final long serialVersionUID = 1L;
	
	/**
	 * 上传文件的字段名
	 */
	public static String KEY_PicHttpName = "pic_http_name";

	public String mUploadError;
	public String mUploadSubError;//上传错误的子错误
	
	public final HashMap<String, String> mHttpValues;
	public OfflineUploadData(HashMap<String, String> map){
		super(map.get("id"));
		mHttpValues = map;
	}
}
