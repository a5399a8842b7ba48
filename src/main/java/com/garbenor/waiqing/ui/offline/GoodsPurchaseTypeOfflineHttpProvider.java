/*
 * Answers purchase goods-type requests from local data. It reads Goods records through
 * OfflineManager using the request's parameters and keeps only those where isDept() is true. It
 * returns them under "list" as items with istype "1", id and name.
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.waiqing.ui.report.Goods;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsPurchaseTypeOfflineHttpProvider implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String funId, Event event, String url,
			RequestParams rp) throws Exception {
		List<Goods> goods = OfflineManager.getInstance().readDatas(Goods.class,rp);
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		for(Goods g : goods){
			if(g.isDept()){
				JSONObject joItem = new JSONObject();
				joItem.put("istype", "1");
				joItem.put("id", g.getId());
				joItem.put("name", g.name);
				ja.put(joItem);
			}
		}
		jo.put("list", ja);
		return jo;
	}

}
