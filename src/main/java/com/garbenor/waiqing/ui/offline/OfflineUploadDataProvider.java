/*
 * Default storage and upload logic for offline-queued form submissions, each kept as an
 * OfflineUploadData row in an XDB table named by the caller. onSave merges new values into any
 * existing row, onReadAll and onRead turn stored value maps into item objects, and onDelete
 * removes the row and its cache folder and notifies listeners. Before posting, onInterceptUpload
 * or requestUploadPic replaces local picture paths in the picture field with server URLs through
 * uploadPic. getUploadUrl, onUploadSuccess and onUploadFail are hooks a subclass can override.
 */
package com.garbenor.waiqing.ui.offline;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventDelegateCanceller;
import com.garbenor.core.EventProgressDelegate;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpException;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineUploadDataProvider {
	
	/**
	 * Saving merges: keys in map overwrite those of a stored row with the same id, and other
	 * stored keys are kept. The unread count for function "32" grows only when updateOrInsert
	 * returns true; sFunId and keyTag are not used here.
	 */
	public OfflineUploadData onSave(String sTableName,String sFunId,HashMap<String, String> map,Object keyTag){
		String sId = map.get("id");
		OfflineUploadData old = (OfflineUploadData) XDB.getInstance().readById(sTableName, sId, true);
		if(old == null){
			old = new OfflineUploadData(map);
		}else{
			old.mHttpValues.putAll(map);
		}
		if(XDB.getInstance().updateOrInsert(sTableName, old)){
			WQApplication.addFunctionUnread("32");
		}
		return old;
	}
	
	/**
	 * Returns items in descending id order; outDatas, when given, receives every stored row by id,
	 * including rows whose conversion returned null. outAllRecord is not used here.
	 */
	public <T>List<T> onReadAll(String sFunId,Class<T> clazz,HashMap<String, String> outAllRecord,HashMap<String, OfflineUploadData> outDatas){
		HashMap<String, OfflineUploadData> map = 
				OfflineManager.getInstance().readOfflineUploadDatas(sFunId);
		final List<OfflineUploadData> list = new ArrayList<OfflineUploadData>(map.values());
		Collections.sort(list, new Comparator<OfflineUploadData>() {
			@Override
			public int compare(OfflineUploadData oo1, OfflineUploadData oo2) {
				// Ids are compared as strings, so "20" sorts before "100" because '2' is greater
				// than '1'.
				return oo2.getId().compareTo(oo1.getId());
			}
		});
		if(outDatas != null){
			outDatas.putAll(map);
		}
		List<T> outList = new ArrayList<T>();
		for(OfflineUploadData oo : list){
			T t = uploadDataToItem(oo, clazz);
			if(t != null){
				outList.add(t);
			}
		}
		return outList;
	}
	
	/**
	 * Returns null when no row exists for sId.
	 */
	public <T>T onRead(String sFunId,Class<T> clazz,String sId,Object keyTag){
		OfflineUploadData oo = OfflineManager.getInstance().readOfflineUploadData(sFunId, sId);
		return uploadDataToItem(oo, clazz);
	}
	
	public <T>T uploadDataToItem(OfflineUploadData oo,Class<T> clazz){
		if(oo == null){
			return null;
		}
		HashMap<String, String> map = oo.mHttpValues;
		return WUtils.valuesToItem(map, clazz);
	}
	
	/**
	 * Decrements the same "32" counter that onSave increments, whether or not a row was actually
	 * found.
	 */
	public void onDelete(String sTableName,String sFunId,String sId,Object keyTag){
		XDB.getInstance().delete(sTableName, sId);
		FileHelper.deleteFolder(OfflineManager.getInstance().getOfflineUploadCacheFolder(sId));
		WQApplication.reduceFunctionUnread("32");
		AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_OfflineUploadDataRemoved, sId);
	}
	
	/**
	 * The picture field name comes from the row's KEY_PicHttpName entry; if that name or its value
	 * is missing or empty, nothing is uploaded and false is returned.
	 */
	public boolean onInterceptUpload(String sTableName,Event event, OfflineUploadData oo)throws Exception{
		boolean bPicChanged = false;
		HashMap<String, String> map = oo.mHttpValues;
		String sPicHttpName = map.get(OfflineUploadData.KEY_PicHttpName);
		String sPicValue = map.get(sPicHttpName);
		if(!TextUtils.isEmpty(sPicValue)){
			try{
				String sPics = uploadPic(event, sPicValue);
				map.put(sPicHttpName, sPics);
				// True only when at least one path was replaced by a URL; the map changes in
				// memory and is not saved here.
				bPicChanged = !sPicValue.equals(sPics);
			}catch(Exception e){
				// Only the failure raised by uploadPic for a rejected file stores a user-facing
				// error on the row; every exception is rethrown, so the upload stops.
				if("upload fail".equals(e.getMessage())){
					oo.mUploadError = WUtils.getString(R.string.toast_upload_file_fail);
					XDB.getInstance().updateOrInsert(sTableName, oo);
				}
				throw e;
			}
		}
		return bPicChanged;
	}
	
	public String getUploadUrl(String sFunId,OfflineUploadData oo){
		return OfflineManager.getInstance().getUploadUrl(sFunId);
	}
	
	public void onUploadSuccess(String sFunId,String sCliId,OfflineUploadData oo){
		
	}
	
	public boolean onUploadFail(String sFunId,String sCliId,OfflineUploadData oo,XHttpException e){
		return false;
	}
	
	/**
	 * Same replacement as onInterceptUpload but on a JSONObject and without recording errors;
	 * getString throws if either key is missing.
	 */
	public boolean requestUploadPic(Event event,JSONObject jo)throws Exception{
		boolean bPicChanged = false;
		String sPicHttpName = jo.getString(OfflineUploadData.KEY_PicHttpName);
		String sPicValue = jo.getString(sPicHttpName);
		if(!TextUtils.isEmpty(sPicValue)){
			String sPics = uploadPic(event, sPicValue);
			jo.put(sPicHttpName, sPics);
			bPicChanged = !sPicValue.equals(sPics);
		}
		return bPicChanged;
	}
	
	/**
	 * sPicValue must be a JSON array of strings. Entries starting with "http" are kept; each other
	 * entry is posted as a file through the HTTP_PostFile event, cancellable and reporting
	 * progress through the caller's event, and replaced by that event's first return value. For
	 * example, a two-entry array whose first entry starts with http and whose second is a local
	 * path keeps the first and replaces only the second.
	 */
	protected String uploadPic(Event event,String sPicValue)throws Exception{
		JSONArray jaPic = new JSONArray(sPicValue);
		List<String> listOldPic = JsonParseUtils.parseStringArray(jaPic);
		List<String> listNewPic = new ArrayList<String>(listOldPic);
		int count = listOldPic.size();
		for(int i = 0;i < count;i++){
			String s = listOldPic.get(i);
			if(!s.startsWith("http")){
				Event e = AndroidEventManager.getInstance().runEventEx(EventCode.HTTP_PostFile, 
						new EventDelegateCanceller(event),new EventProgressDelegate(event), "image",s);
				if(e.isSuccess()){
					listNewPic.set(i, (String) e.getReturnParamAtIndex(0));
				}else{
					// The first failed post ends the whole call; files already posted in this call
					// are not written back, since the new list is discarded.
					throw new Exception("upload fail");
				}
			}
		}
		JSONArray jaNew = new JSONArray();
		for(String s : listNewPic){
			jaNew.put(s);
		}
		return jaNew.toString();
	}
}
