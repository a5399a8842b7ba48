/*
 * Keeps one offline patrol record per patrol client id and merges the data of each store-visit
 * screen into that record's HTTP values before writing it with XDB. Reads pull a report's stored
 * JSON back out as typed items. Deletes remove single entries, or whole records along with their
 * photo cache folders. Uploads with status "3" post all values to a separate URL, and other
 * uploads also send four photo groups. Saves, reads and deletes of one report type find the same
 * value key because getKeyByTag works the same way for a screen class and an item class.
 */
package com.garbenor.waiqing.ui.offline;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.ui.report.GoodsPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportFillPhotoActivity;
import com.garbenor.waiqing.ui.report.ReportPhoto;
import com.garbenor.waiqing.ui.report.order.Order;
import com.garbenor.waiqing.ui.report.order.OrderActivity;
import com.garbenor.waiqing.ui.report.order.OrderCfy;
import com.garbenor.waiqing.ui.report.order.OrderFillActivity;
import com.garbenor.waiqing.ui.storeplan.StorePlanBaseFillActivity;
import com.garbenor.waiqing.ui.storevisit.StoreSignActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreOfflineUploadDataProvider extends OfflineUploadDataProvider{
	
	/**
	 * Returns null and writes nothing when el_list has no pat_cli_id. Otherwise it loads the
	 * existing record, or starts one from el_list, and merges the fields according to the screen
	 * type of tag. It then saves the record with updateOrInsert and marks function "32" unread
	 * when the write succeeds.
	 */
	@Override
	public OfflineUploadData onSave(String sql, String class_name,
			HashMap<String, String> el_list, Object tag) {
		OfflineUploadData data = null;
		String pat_cli_id = el_list.get("pat_cli_id");
		if(!TextUtils.isEmpty(pat_cli_id)){
			data = OfflineManager.getInstance().readOfflineUploadData(class_name, pat_cli_id);
			if(data == null){
				data = new OfflineUploadData(el_list);
			}
			if(StoreSignActivity.class.isInstance(tag)){
				// A leave-shop submission overwrites only the keys that start with "leave", so the
				// values saved at arrival are kept. Any other sign-in submission overwrites every
				// key it carries.
				if(el_list.containsKey("leave_shop_time")){
					for(Map.Entry<String, String> e : el_list.entrySet()){
						if(e.getKey().startsWith("leave")){
							data.mHttpValues.put(e.getKey(), e.getValue());
						}
					}
				}else{
					data.mHttpValues.putAll(el_list);
				}
			}else if(ReportFillPhotoActivity.class.isInstance(tag)){
				// Photo reports keep one JSON object under the key, and el_list is merged into it.
				// Keys that extend the key (e.g. "photo1" for key "photo") are also copied to the
				// top level.
				String key = getKeyByTag(tag);
				if(!TextUtils.isEmpty(key)){
					JSONObject jo = WUtils.safeToJsonObject(data.mHttpValues.get(key));
					WUtils.safePutMapToJsonObject(jo, el_list);
					data.mHttpValues.put(key, jo.toString());
					for(Map.Entry<String, String> e : el_list.entrySet()){
						if(e.getKey().startsWith(key) && !e.getKey().equals(key)){
							data.mHttpValues.put(e.getKey(), e.getValue());
						}
					}
				}
			}else if(OrderFillActivity.class.isInstance(tag) || GoodsPurchaseRecordsActivity.class.isInstance(tag)){
				String arrays =  data.mHttpValues.get("order");
				try {
					JSONArray ja = WUtils.safeToJsonArray(arrays);
					int length = ja.length();
					JSONArray jaNew = new JSONArray();
					// The order group comes from the intent's "data_group", falling back to
					// el_list's "id". For example, with stored [{id:"a"},{id:"b"}], group "b" is
					// merged in place and the length stays 2, while group "c" is appended and
					// gives length 3.
					String groupId = ((Activity)tag).getIntent().getStringExtra("data_group");
					if(TextUtils.isEmpty(groupId)){
						groupId = el_list.get("id");
					}
					boolean bAdded = false;
					for(int i = 0;i<length;++i){
						JSONObject joItem = ja.getJSONObject(i);
						if(groupId.equals(joItem.get("id"))){
							bAdded = true;
							WUtils.safePutMapToJsonObject(joItem, el_list);
							jaNew.put(joItem);
						}else{
							jaNew.put(joItem);
						}
					}
					if(!bAdded){
						jaNew.put(new JSONObject(el_list));
					}
					data.mHttpValues.put("order", jaNew.toString());
					// Recomputes order_num and order_price from the rebuilt array, so the summary
					// matches the entries.
					updateReportInfo(data, "order", jaNew);
					
					for(Map.Entry<String, String> e : el_list.entrySet()){
						if(e.getKey().startsWith("order") && !e.getKey().equals("order")){
							data.mHttpValues.put(e.getKey(), e.getValue());
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(ReportFillActivity.class.isInstance(tag)){
				String key = getKeyByTag(tag);
				if(!TextUtils.isEmpty(key)){
					String s = data.mHttpValues.get(key);
					try{
						JSONArray ja = WUtils.safeToJsonArray(s);
						int length = ja.length();
						JSONArray jaNew = new JSONArray();
						// Report rows are matched on el_list's "id": a matching row is merged in
						// place and a new id is appended.
						String newId = el_list.get("id");
						boolean bAdded = false;
						for(int i = 0;i<length;++i){
							JSONObject joItem = ja.getJSONObject(i);
							if(newId.equals(joItem.get("id"))){
								WUtils.safePutMapToJsonObject(joItem, el_list);
								bAdded = true;
								jaNew.put(joItem);
							}else{
								jaNew.put(joItem);
							}
						}

						if(!bAdded){
							jaNew.put(new JSONObject(el_list));
						}
						data.mHttpValues.put(key, jaNew.toString());
						updateReportInfo(data, key, jaNew);
						
						for(Map.Entry<String, String> e : el_list.entrySet()){
							if(e.getKey().startsWith(key) && !e.getKey().equals(key)){
								data.mHttpValues.put(e.getKey(), e.getValue());
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			if(XDB.getInstance().updateOrInsert(sql, data)){
				WQApplication.addFunctionUnread("32");
			}
		}
		return data;
	}
	
	/**
	 * Uses the runtime class of the screen, so a subclass in another package gets a different key.
	 */
	private static String getKeyByTag(Object tag){
		return getKeyByTag(tag.getClass());
	}
	
	// Maps the last package name segment to the key used in the upload values
	private static String getKeyByTag(Class<?> clazz){
		String key = FunReflectManager.getPackageLastName(clazz).toLowerCase(Locale.getDefault());
		// Renames some segments so they match the keys used in updateReportInfo and the photo
		// keys, e.g. "sale" becomes "daysale" and "display" becomes "exhibit".
		if("sale".equals(key)){
			key = "daysale";
		}else if("returns".equals(key)){
			key = "return";
		}else if("display".equals(key)){
			key = "exhibit";
		}else if("summary".equals(key)){
			key = "summa";
		}
		return key;
	}
	
	/**
	 * Only Report subclasses are read from the record of condition's pat_cli_id; every other class
	 * goes to the base provider. The result is null when there is no record or when parsing fails.
	 */
	@Override
	public <T> List<T> onReadAll(String function_id, Class<T> clazz,
			HashMap<String, String> condition, HashMap<String, OfflineUploadData> outDatas) {
		List list = null;
		if(ReportFillActivity.Report.class.isAssignableFrom(clazz)){
			OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(function_id, condition.get("pat_cli_id"));
			if(data != null){
				String key = getKeyByTag(clazz);
				String value = data.mHttpValues.get(key);
				try {
					// Each order-category entry becomes one item. When the record has an upload
					// error and its sub-error object names any goods id in the entry's "data",
					// outDatas gets a copy that carries both errors, keyed by the entry's id and
					// added at most once per entry.
					if(OrderCfy.class.isAssignableFrom(clazz)){
						JSONArray ja = WUtils.safeToJsonArray(value);
						int length = ja.length();
						list = new ArrayList<T>();
						for(int i = 0;i<length;++i){
							JSONObject jo = ja.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							WUtils.safePutJsonObjectToMap(map, jo);
							list.add(OrderOfflineUploadDataProvider.buildOrderCfy(map));
							if(outDatas != null && !TextUtils.isEmpty(data.mUploadError)){
								JSONObject joError = WUtils.safeToJsonObject(data.mUploadSubError);
								if(joError.length()>0){
									JSONArray jaGoods = WUtils.safeToJsonArray(jo.getString("data"));
									for(int j=0;j<jaGoods.length();++j){
										JSONObject joGoods = jaGoods.getJSONObject(j);
										if(joError.has(WUtils.safeGetString(joGoods, "id"))){
											HashMap<String, String> v = new HashMap<String, String>();
											v.put("id", jo.getString("id"));
											OfflineUploadData d = new OfflineUploadData(v);
											d.mUploadError = data.mUploadError;
											d.mUploadSubError = data.mUploadSubError;
											outDatas.put(v.get("id"), d);
											break;
										}
									}
								}
							}
						}
					}else if(Order.class.isAssignableFrom(clazz)){
						// Returns only the first entry whose data_group, or id when data_group is
						// empty, equals the requested group. In that case outDatas maps that group
						// to the whole record.
						String data_group = condition.get("data_group");
						JSONArray ja = new JSONArray(value);
						int length = ja.length();
						for(int i=0;i<length;++i){
							JSONObject jo = ja.getJSONObject(i);
							String itemDataGroup = WUtils.safeGetString(jo, "data_group");
							if(TextUtils.isEmpty(itemDataGroup)){
								itemDataGroup = WUtils.safeGetString(jo, "id");
							}
							if(data_group.equals(itemDataGroup)){
								HashMap<String, String> map = new HashMap<String, String>();
								WUtils.safePutJsonObjectToMap(map, jo);
								if(outDatas != null){
									outDatas.put(itemDataGroup, data);
								}
								
								return OrderOfflineUploadDataProvider.buildOrders(map, clazz);
							}
						}
					}else{
						JSONArray ja = WUtils.safeToJsonArray(value);
						return JsonParseUtils.parseArrays(ja, clazz);
					}
				}catch(Exception e){
					e.printStackTrace();
					list = null;
				}
			}
		}else{
			// Non-report classes use the base lookup, which may fill outDatas in its own way.
			list = super.onReadAll(function_id, clazz, condition,outDatas);
		}
		return list;
	}
	
	/**
	 * With no Activity tag, or an Activity whose intent has no "patrol" extra (through the
	 * recursive call with null), the whole record goes. Before that, the cache folders named in
	 * its four photo values are deleted. With a patrol extra, only the screen's part of the record
	 * under pat_cli_id is edited.
	 */
	@Override
	public void onDelete(String sql, String className, String id, Object tag) {
		if(tag == null || !(tag instanceof Activity)){
			OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(className, id);
			if(data != null){
				deleteReportPhotoFolder(data,"exhibit");
				deleteReportPhotoFolder(data,"compete");
				deleteReportPhotoFolder(data,"photo");
				deleteReportPhotoFolder(data,"summa");
			}
			super.onDelete(sql, className, id, tag);
		}else{
			Activity activity = (Activity) tag;
			PatrolParams pp = (PatrolParams)activity.getIntent().getSerializableExtra("patrol");
			if(pp == null){
				onDelete(sql, className, id, null);
			}else{
				String pat_cli_id = pp.patrol_cli_id;
				OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(className, pat_cli_id);
				if(data != null){
					String prefix = getKeyByTag(tag);
					// On the order fill screen, id is the goods item removed from the group's
					// "data". When buildDeleteNewDatas returns empty, the whole group entry is
					// dropped.
					if(OrderFillActivity.class.isInstance(activity)){
						String orders = data.mHttpValues.get(prefix);
						try {
							JSONArray ja = new JSONArray(orders);
							JSONArray newJa = new JSONArray();
							String groupId = activity.getIntent().getStringExtra("data_group");
							if(TextUtils.isEmpty(groupId)){
								groupId = id;
							}
							for(int i=0,length =ja.length();i<length;++i){
								JSONObject jo = ja.getJSONObject(i);
								if(groupId.equals(jo.getString("id"))){
									String newDatas = OrderOfflineUploadDataProvider.buildDeleteNewDatas(id, jo.getString("data"));
									if(!TextUtils.isEmpty(newDatas)){
										jo.put("data", newDatas);
										newJa.put(jo);
									}
								}else{
									newJa.put(jo);
								}
							}
							data.mHttpValues.put(prefix, newJa.toString());
							updateReportInfo(data, prefix, newJa);
						} catch (Exception e) {
						}
					}else if(OrderActivity.class.isInstance(activity)){
						String orders = data.mHttpValues.get(prefix);
						try {
							JSONArray ja = new JSONArray(orders);
							JSONArray newJa = new JSONArray();
							String groupId = id;
							for(int i=0,length =ja.length();i<length;++i){
								JSONObject jo = ja.getJSONObject(i);
								if(!groupId.equals(jo.getString("id"))){
									newJa.put(jo);
								}
							}
							data.mHttpValues.put(prefix, newJa.toString());
							updateReportInfo(data, prefix, newJa);
						} catch (Exception e) {
						}
					}else if(ReportFillActivity.class.isInstance(activity)){
						String orders = data.mHttpValues.get(prefix);
						try {
							JSONArray ja = new JSONArray(orders);
							JSONArray newJa = new JSONArray();
							for(int i=0,length =ja.length();i<length;++i){
								JSONObject jo = ja.getJSONObject(i);
								if(!id.equals(jo.getString("id"))){
									newJa.put(jo);
								}
							}
							data.mHttpValues.put(prefix, newJa.toString());
							updateReportInfo(data, prefix, newJa);
						} catch (Exception e) {
						}
					}else{
						// Removes every key with the prefix, e.g. prefix "photo" removes "photo"
						// and "photo1".
						if(!TextUtils.isEmpty(prefix)){
							// The keys are collected first because removing them while iterating
							// the keySet would throw ConcurrentModificationException.
							List<String> removes = new ArrayList<String>();
							for(String key : data.mHttpValues.keySet()){
								if(key.startsWith(prefix)){
									removes.add(key);
								}
							}
							for(String key : removes){
								data.mHttpValues.remove(key);
							}
						}
					}
					// This runs even when the JSON edit above failed, so the unchanged record is
					// re-saved and listeners are still notified with the record and id.
					FileHelper.deleteFolder(OfflineManager.getInstance().getOfflineUploadCacheFolder(id));
					XDB.getInstance().updateOrInsert(sql, data);
					AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_OfflineUploadDataUpdated, data,id);
				}
			}
		}
	}
	
	/**
	 * Returns null when there is no record, the key is empty, or the stored value is not a JSON
	 * object.
	 */
	public static <T extends ReportPhoto> T readReportPhotoItem(String function_id,String id,Class<T> clazz){
		OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(function_id, id);
		if(data != null){
			try{
				String key = getKeyByTag(clazz);
				if(!TextUtils.isEmpty(key)){
					return WUtils.jsonToItem(new JSONObject(data.mHttpValues.get(key)), clazz);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Builds the detail from all the stored values as one JSON object, and returns null for a null
	 * record or when building fails.
	 */
	public static StorePlanBaseFillActivity.StoreDetail uploadDataToStoreDetail(OfflineUploadData data){
		try{
			if(data != null){
				return new StorePlanBaseFillActivity.StoreDetail(new JSONObject(data.mHttpValues));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The value under key must be a JSON object whose "id" names the cache folder. A missing or
	 * unparsable value is ignored.
	 */
	protected void deleteReportPhotoFolder(OfflineUploadData data,String key){
		String s = data.mHttpValues.get(key);
		try {
			JSONObject jo = new JSONObject(s);
			FileHelper.deleteFolder(OfflineManager.getInstance().getOfflineUploadCacheFolder(jo.getString("id")));
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onUploadSuccess(String className, String id, OfflineUploadData data) {
		super.onUploadSuccess(className, id, data);
		// Uploads of class "25" are also recorded as uploaded by id.
		if("25".equals(className)){
			OfflineManager.getInstance().recordUploaded(id);
		}
	}
	
	/**
	 * Summary fields depend on the key. For example, order entries whose goods total 10 and 5.5
	 * give order_num "2" and order_price formatPrice(15.5). Daysale sums product_price. Storage,
	 * arrival, return and date store only counts, and other keys change nothing.
	 */
	protected void updateReportInfo(OfflineUploadData data,String key,JSONArray ja) throws Exception{
		if("order".equals(key)){
			int length = ja.length();
			data.mHttpValues.put("order_num", String.valueOf(length));
			double order_price = 0;
			for(int i=0;i<length;++i){
				JSONObject jo = ja.getJSONObject(i);
				JSONArray jaGoods = WUtils.safeToJsonArray(jo.getString("data"));
				order_price += OrderOfflineUploadDataProvider.calculateTotalPrice(jaGoods);
			}
			data.mHttpValues.put("order_price", WUtils.formatPrice(order_price));
		}else if("storage".equals(key)){
			data.mHttpValues.put("storage_num", String.valueOf(ja.length()));
		}else if("daysale".equals(key)){
			int length = ja.length();
			double product_price = 0;
			data.mHttpValues.put("daysale_num", String.valueOf(length));
			for(int i=0;i<length;++i){
				JSONObject jo = ja.getJSONObject(i);
				product_price += WUtils.safeParseDouble(jo.getString("product_price"));
			}
			data.mHttpValues.put("daysale_product_price", WUtils.formatPrice(product_price));
		}else if("arrival".equals(key)){
			data.mHttpValues.put("arrival_num", String.valueOf(ja.length()));
		}else if("return".equals(key)){
			data.mHttpValues.put("return_num", String.valueOf(ja.length()));
		}else if("date".equals(key)){
			data.mHttpValues.put("date_num", String.valueOf(ja.length()));
		}
	}
	
	@Override
	public <T> T uploadDataToItem(OfflineUploadData data, Class<T> clazz) {
		// Drops the picture field before the values are converted to an item.
		data.mHttpValues.remove(OfflineUploadData.KEY_PicHttpName);
		return super.uploadDataToItem(data, clazz);
	}
	
	/**
	 * Status "3" sends all values as one JSON object through requestUploadPic and returns true.
	 * Any other status runs the base handling, then uploads the four photo groups one at a time
	 * and returns false.
	 */
	@Override
	public boolean onInterceptUpload(String sql,Event event, OfflineUploadData data)
			throws Exception {
		boolean bUpload = false;
		if("3".equals(data.mHttpValues.get("status"))){
			bUpload = true;
			JSONObject params = new JSONObject(data.mHttpValues);
			requestUploadPic(event, params);
		}else{
			super.onInterceptUpload(sql, event, data);
			handleReportPhotoUpload(sql, event, data,"exhibit");
			handleReportPhotoUpload(sql, event, data,"compete");
			handleReportPhotoUpload(sql, event, data,"photo");
			handleReportPhotoUpload(sql, event, data,"summa");
		}
		return bUpload;
	}
	
	@Override
	public String getUploadUrl(String sql, OfflineUploadData data) {
		// Uses the same status "3" test as onInterceptUpload, so that upload path posts to its own
		// endpoint.
		if("3".equals(data.mHttpValues.get("status"))){
			return "/patrol/addlost";
		}
		return super.getUploadUrl(sql, data);
	}
	
	/**
	 * Empty values are skipped. When requestUploadPic returns true, the object is written back
	 * under key and saved. A failure whose message is "upload fail" stores a localized error on
	 * the record and saves it before rethrowing. Any other failure is rethrown without saving.
	 */
	protected void handleReportPhotoUpload(String sql,Event event,OfflineUploadData data,String key) throws Exception{
		HashMap<String, String> values = data.mHttpValues;
		String display = values.get(key);
		if(!TextUtils.isEmpty(display)){
			JSONObject jo = WUtils.safeToJsonObject(display);
			try{
				if(requestUploadPic(event, jo)){
					values.put(key, jo.toString());
					XDB.getInstance().updateOrInsert(sql, data);
				}
			}catch(Exception e){
				if("upload fail".equals(e.getMessage())){
					data.mUploadError = WUtils.getString(R.string.toast_upload_file_fail);
					XDB.getInstance().updateOrInsert(sql, data);
				}
				throw e;
			}
		}
	}

}
