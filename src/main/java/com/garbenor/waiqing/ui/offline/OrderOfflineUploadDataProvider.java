/*
 * Order-specific provider in which one stored upload row is a group of order lines: its "data"
 * value is a JSON array of line objects, and the row's other values apply to the whole group.
 * Reading as OrderCfy yields one summary per group, while reading another type expands a single
 * group, named by "data_group", into one item per line. Deleting from an activity opened with a
 * data_group removes one line and rewrites the group, dropping the whole row once its last line is
 * gone. Rows that fail to parse are deleted as a side effect of reading.
 */
package com.garbenor.waiqing.ui.offline;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.report.order.Order;
import com.garbenor.waiqing.ui.report.order.OrderCfy;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOfflineUploadDataProvider extends OfflineUploadDataProvider{
	
	@Override
	public <T> List<T> onReadAll(String sFunId, Class<T> clazz,
			HashMap<String, String> outAllRecord,
			HashMap<String, OfflineUploadData> outDatas) {
		// Summary mode: rows are first read as Order only to get their ids in the base sort order,
		// then each is rebuilt from its raw values. A local map is created so ids can be looked up
		// even when the caller passes no outDatas.
		if(OrderCfy.class.isAssignableFrom(clazz)){
			if(outDatas == null){
				outDatas = new HashMap<String, OfflineUploadData>();
			}
			List<Order> listOrder = super.onReadAll(sFunId, Order.class, outAllRecord, outDatas);
			List<T> list = new ArrayList<T>();
			for(Order o : listOrder){
				OfflineUploadData data = outDatas.get(o.getId());
				try{
					list.add((T) buildOrderCfy(data.mHttpValues));
				}catch(Exception e){
					// A row whose data cannot be parsed is deleted, so reading can shrink the
					// store.
					e.printStackTrace();
					OfflineManager.getInstance().deleteUploadData(sFunId, o.getId(), null);
				}
			}
			return list;
		}
		
		// Line mode: outAllRecord must hold the group id under "data_group"; a null outAllRecord
		// throws here.
		OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(sFunId, outAllRecord.get("data_group"));
		if(data != null){
			try{
				if(outDatas != null){
					outDatas.put(data.getId(), data);
				}
				return buildOrders(data.mHttpValues, clazz);
			}catch(Exception e){
				e.printStackTrace();
				OfflineManager.getInstance().deleteUploadData(sFunId, data.getId(), null);
			}
		}
		return Collections.emptyList();
	}

	@Override
	public <T> T onRead(String sFunId, Class<T> clazz, String sId, Object keyTag) {
		try{
			// The check runs the other way from onReadAll: true when clazz is OrderCfy or one of
			// its supertypes.
			if(clazz.isAssignableFrom(OrderCfy.class)){
				OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(sFunId, sId);
				return (T) buildOrderCfy(data.mHttpValues);
			}
			// Otherwise keyTag is the group id and sId is the id of one line in it.
			OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(sFunId, (String) keyTag);
			String sData = data.mHttpValues.get("data");
			JSONArray jaData = new JSONArray(sData);
			int count = jaData.length();
			// A single-line group maps straight from the row values, without checking the line id
			// or merging the line's own fields.
			if(count == 1){
				return WUtils.valuesToItem(data.mHttpValues, clazz);
			}else{
				// For several lines, the matching line's fields are laid over a copy of the row
				// values; null is returned when no line has that id.
				for(int i = 0;i < count;i++){
					JSONObject jo = jaData.getJSONObject(i);
					if(sId.equals(jo.getString("id"))){
						HashMap<String, String> mapValues = new HashMap<String, String>(data.mHttpValues);
						WUtils.safePutJsonObjectToMap(mapValues, jo);
						return WUtils.valuesToItem(mapValues, clazz);
					}
				}
			}
		}catch(Exception e){
			// Any failure, including a missing row, deletes the upload data for sId with keyTag.
			e.printStackTrace();
			OfflineManager.getInstance().deleteUploadData(sFunId, sId, keyTag);
		}
		return null;
	}
	
	/**
	 * Each line object gets row-level values added by safePutMapToJsonObjectFilter before being
	 * built as clazz, so group fields reach every item.
	 */
	public static <T>List<T> buildOrders(HashMap<String, String> map,Class<T> clazz)throws Exception{
		String sData = map.get("data");
		JSONArray jaData = new JSONArray(sData);
		int count = jaData.length();
		List<T> list = new ArrayList<T>();
		for(int i = 0;i < count;i++){
			JSONObject joData = jaData.getJSONObject(i);
			WUtils.safePutMapToJsonObjectFilter(joData, map);
			T t = JsonParseUtils.buildObject(clazz, joData);
			list.add(t);
		}
		return list;
	}
	
	/**
	 * Builds a group summary from all row values plus data_group set to the row id, cli_name from
	 * "name", total_num as the line count and total_price as the sum of line prices. For example,
	 * lines priced "10.5" and "4" give total_num 2 and a total of 14.5 before formatting.
	 */
	public static OrderCfy buildOrderCfy(HashMap<String, String> map)throws JSONException{
		JSONObject jo = new JSONObject();
		WUtils.safePutMapToJsonObject(jo, map);
		String sId = map.get("id");
		jo.put("data_group", sId);
		jo.put("cli_name", map.get("name"));
		String sData = map.get("data");
		JSONArray jaData = new JSONArray(sData);
		int count = jaData.length();
		jo.put("total_num", count);
		double dTotal = calculateTotalPrice(jaData);
		jo.put("total_price", WUtils.formatPrice(dTotal));
		return new OrderCfy(jo);		
	}
	
	@Override
	public void onDelete(String sTableName, String sFunId, String sId,
			Object keyTag) {
		// Only an Activity keyTag can carry a group id; any other keyTag deletes sId as a whole
		// row.
		if(keyTag instanceof Activity){
			Activity a = (Activity)keyTag;
			String sDataGroup = a.getIntent().getStringExtra("data_group");
			if(TextUtils.isEmpty(sDataGroup)){
				super.onDelete(sTableName, sFunId, sId, keyTag);
			}else{
				try{
					OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(sFunId, sDataGroup);
					if(data != null){
						String sNewDatas = buildDeleteNewDatas(sId,data.mHttpValues.get("data"));
						// An empty result means the deleted line was the group's only line, so the
						// whole group row is deleted instead.
						if(TextUtils.isEmpty(sNewDatas)){
							super.onDelete(sTableName, sFunId, sDataGroup, null);
						}else{
							data.mHttpValues.put("data", sNewDatas);
							XDB.getInstance().updateOrInsert(sTableName, data);
							AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_OfflineUploadDataUpdated, sDataGroup);
						}
					}
				}catch(Exception e){
					// If the group data cannot be parsed, the entire group row is deleted.
					e.printStackTrace();
					super.onDelete(sTableName, sFunId, sDataGroup, null);
				}
			}
		}else{
			super.onDelete(sTableName, sFunId, sId, keyTag);
		}
	}
	
	/**
	 * Returns null for a one-line group without checking that its id matches sId; otherwise
	 * returns the array without lines whose id equals sId, e.g. ids a, b, c with sId b give a, c.
	 * If no id matches, every line is kept.
	 */
	public static String buildDeleteNewDatas(String sId,String sDatas)throws JSONException{
		JSONArray jaData = new JSONArray(sDatas);
		int count = jaData.length();
		if(count == 1){
			return null;
		}else{
			JSONArray jaNew = new JSONArray();
			for(int i = 0;i < count;i++){
				JSONObject jo = jaData.getJSONObject(i);
				if(!sId.equals(jo.getString("id"))){
					jaNew.put(jo);
				}
			}
			return jaNew.toString();
		}
	}
	
	/**
	 * Each line's price string is converted with WUtils.safeParseDouble and summed; a line without
	 * "price" throws JSONException.
	 */
	public static double calculateTotalPrice(JSONArray jaData)throws JSONException{
		double dTotal = 0;
		int count = jaData.length();
		for(int i = 0;i < count;i++){
			JSONObject joData = jaData.getJSONObject(i);
			dTotal += WUtils.safeParseDouble(joData.getString("price"));
		}
		return dTotal;
	}
}
