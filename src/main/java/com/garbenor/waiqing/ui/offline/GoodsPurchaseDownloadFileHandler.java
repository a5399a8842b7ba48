/*
 * Serves purchase stock requests from local XDB tables while offline, and refreshes those tables
 * from a downloaded file. The file's arrays list1, list2 and list3 each feed the table with the
 * same suffix, where every item is deleted or upserted. HTTP_GoodsStock gets one table's rows for
 * a client. HTTP_ClientClistock gets per-client counts for the clients saved through
 * OfflineManager, and any other event gets an empty object.
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.FileHelper;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.ui.clientmanage.Company;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsPurchaseDownloadFileHandler extends OfflineManager.DownloadFileHanlder 
	implements OfflineHttpProvider{
	
	@Override
	public JSONObject onHandleEvent(String funId, Event event, String url,
			RequestParams rp) throws Exception {
		JSONObject object;
		// data_type picks the table and cli_id filters it. Each row's stored mJsonData goes back
		// unchanged, with stock_num equal to the row count.
		if(event.getEventCode() == WQEventCode.HTTP_GoodsStock){
			String cli_id = XHttpRunner.getUrlParams(rp, "cli_id");
			String data_type = XHttpRunner.getUrlParams(rp, "data_type");
			String sort = XHttpRunner.getUrlParams(rp, "sort");
			// The client id is escaped before it goes inside the quoted where clause; sort equal
			// to "1" becomes the ordering flag.
			List<GoodsPurchaseOfflineData> ods = XDB.getInstance().readAllOrderById(getTableName(data_type), 
					"cli_id='"+escapeSql(cli_id)+"'", "1".equals(sort), true);
			object = new JSONObject();
			object.put("stock_num", ods.size());
			JSONArray ja = new JSONArray();
			for(GoodsPurchaseOfflineData od : ods){
				ja.put(new JSONObject(od.mJsonData));
			}
			object.put("list", ja);
			return object;
		}else if(event.getEventCode() == WQEventCode.HTTP_ClientClistock){
			// An event parameter of "all" sums all three tables, and any other value counts only
			// list1. For example, 4, 2 and 1 rows give stock_num 7 with "all" and 4 otherwise.
			boolean bReadAll = "all".equals(event.findParam(String.class));
			
			object = new JSONObject();
			FindActivity.FindResult fr = OfflineManager.getInstance().readChoosePurchaseClientResult();
			// With no saved client choice, the reply is an empty object with no list key.
			if(fr != null){
				@SuppressWarnings("unchecked")
				List<Company> companys = (List<Company>) fr.object;
				JSONArray ja = new JSONArray();
				for(Company c : companys){
					JSONObject joItem = new JSONObject();
					joItem.put("id", c.getId());
					joItem.put("name", c.company);
					if(bReadAll){
						int count = 0;
						count += readCount("1", c.getId());
						count += readCount("2", c.getId());
						count += readCount("3", c.getId());
						joItem.put("stock_num", count);
					}else{
						joItem.put("stock_num", readCount("1", c.getId()));
					}
					ja.put(joItem);
				}
				object.put("list", ja);
			}
		}else{
			object = new JSONObject();
		}
		return object;
	}
	
	@Override
	public boolean onHandleDownloadFile(String filePath, Class<?> itemClazz)
			throws Exception {
		JSONObject jo = new JSONObject(FileHelper.readFileToString(filePath));
		handleJsonArray(jo, "list1", itemClazz);
		handleJsonArray(jo, "list2", itemClazz);
		handleJsonArray(jo, "list3", itemClazz);
		return true;
	}
	
	@Override
	protected void handleJsonArray(JSONObject jo,String data_type,Class<?> itemClazz) {
		try{
			// A missing or non-array key throws here and the outer catch silently skips that whole
			// list. A bad single item is only logged, and the loop goes on.
			JSONArray ja = jo.getJSONArray(data_type);
			int length = ja.length();
			for(int index = 0;index<length;++index){
				JSONObject joItem = ja.getJSONObject(index);
				try{
					IDObject od = new GoodsPurchaseOfflineData(joItem);
					deleteOrInsert(od, joItem, data_type);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
		}
	}

	protected void deleteOrInsert(IDObject ido, JSONObject joItem, String data_type)
			throws JSONException {
		String tableName = getTableNamePrefix() + data_type;
		// The inherited is_delete check decides per item whether the row is removed by id or
		// updated or inserted.
		if(is_delete(joItem)){
			XDB.getInstance().delete(tableName, ido.getId());
		}else{
			XDB.getInstance().updateOrInsert(tableName, ido);
		}
	}
	
	@Override
	public <T> void deleteAll(Class<T> itemClazz) {
		// Clears all three tables whatever itemClazz is.
		XDB.getInstance().deleteAll(getTableNamePrefix() + "list1", true);
		XDB.getInstance().deleteAll(getTableNamePrefix() + "list2", true);
		XDB.getInstance().deleteAll(getTableNamePrefix() + "list3", true);
	}
	
	public static int readCount(String data_type,String cli_id){
		return XDB.getInstance().readCount(getTableName(data_type), "cli_id='"+escapeSql(cli_id)+"'", true);
	}
	/**
	 * Maps data_type to its table, for example "2" to "GoodsPurchaseOfflineDatalist2"; any other
	 * value, null included, gives the empty string.
	 */
	public static String getTableName(String data_type){
		String tableName = "";
		if("1".equals(data_type)){
			tableName = getTableNamePrefix() + "list1";
		}else if("2".equals(data_type)){
			tableName = getTableNamePrefix() + "list2";
		}else if("3".equals(data_type)){
			tableName = getTableNamePrefix() + "list3";
		}
		return tableName;
	}

	// doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}

	private static String getTableNamePrefix(){
		return GoodsPurchaseOfflineData.class.getSimpleName();
	}
	
	@Override
	public void interceptRequestParams(RequestParams rp) {
		super.interceptRequestParams(rp);
		// Adds the saved client choice as cli_ids on top of the parameters set by the base
		// handler.
		rp.add("cli_ids", OfflineManager.getInstance().readChoosePurchaseClient());
	}
	
	@Override
	public <T> List<T> readDatas(Class<T> itemClazz, RequestParams params) {
		// Returns no records here; stock data is answered by onHandleEvent.
		return Collections.emptyList();
	}

}
