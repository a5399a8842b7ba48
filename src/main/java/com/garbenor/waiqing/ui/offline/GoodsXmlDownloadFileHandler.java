/*
 * Serves goods data for offline mode: it loads a downloaded goods XML file into local tables and
 * later answers goods-related HTTP events from those tables instead of the server.
 * onHandleDownloadFile walks the document, turns each recognised element into a JSON object with
 * xmlToJson and parseAttributes, and stores it as the matching entity type. onHandleEvent switches
 * on the event code, queries stored rows with where-clauses built through escapeSql, and returns
 * JSON with a "list" array. readPrice supplies the client-specific prices for both the barcode and
 * client-price events.
 */
package com.garbenor.waiqing.ui.offline;

import android.content.Context;
import com.garbenor.core.http.XHttpRunner;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.report.Goods;
import com.garbenor.waiqing.ui.report.order.SelectSinglePriceActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.FileReader;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GoodsXmlDownloadFileHandler extends OfflineManager.DownloadFileHanlder implements OfflineHttpProvider{

	/**
	 * Reads the goods_auth record that the auth element writes during download; until that record
	 * exists, warehouses are hidden.
	 */
	public static boolean isShowWareHouse(){
		GoodsAuth ga = XDB.getInstance().readById("goods_auth", GoodsAuth.class,true);
		if(ga!=null){
			return ga.is_show_warehouse;
		}
		return false;
	}
	
	@Override
	public boolean onHandleDownloadFile(String filePath, Class<?> itemClazz)
			throws Exception {
		
		// Only start tags with the six known names are acted on, and xmlToJson consumes everything
		// up to that element's end tag, so this loop does not revisit its children.
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new FileReader(filePath));
		int eventType;
		while((eventType = parser.next())!=XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG){
				String TagName=parser.getName();
				// An error for one element is printed and skipped so the remaining elements still
				// load, but parser errors raised by next() in the loop condition are not caught
				// and propagate out.
				try{
					if("goods_list".equals(TagName)) {
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new GoodsOfflineData(jo), jo,GoodsOfflineData.class);
					}else if("type_list".equals(TagName)) {
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new GoodsOfflineTypeData(jo), jo,GoodsOfflineTypeData.class);
					}else if("level_price".equals(TagName)) {
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new GoodsLevelPriceData(jo), jo,GoodsLevelPriceData.class);
					}else if("special_price".equals(TagName)) {
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new GoodsSpecialPriceData(jo), jo,GoodsSpecialPriceData.class);
					}else if("warehouse".equals(TagName)) {
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new WareHouseOffline(jo), jo,WareHouseOffline.class);
					}else if("auth".equals(TagName)){
						JSONObject jo = xmlToJson(parser);
						XDB.getInstance().updateOrInsert(new GoodsAuth(jo), true);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	// Reads the current element's attributes plus the attributes of its child elements until its end tag
	private JSONObject xmlToJson(XmlPullParser parser) throws Exception{
		// Example: <goods_list id="5"><item a="1"/><item a="2"/></goods_list> becomes
		// {"id":"5","item":[{"a":"1"},{"a":"2"}]}. The array is keyed by the first inner tag, and
		// every later inner start tag at any depth goes into that same array whatever its name. A
		// nested tag named like the start tag is not added, and the first end tag with that name
		// ends the element.
		String startTag = parser.getName();
		JSONObject jo = new JSONObject();
		parseAttributes(jo, parser);
		JSONArray ja = null;
		int eventType;
		while(true) {
			eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG){
				String TagName=parser.getName();
				if(!startTag.equals(TagName)){
					if(ja==null){
						ja = new JSONArray();
						jo.put(TagName, ja);
					}
					ja.put(parseAttributes(new JSONObject(), parser));
				}
			}else if(eventType == XmlPullParser.END_TAG){
				String TagName=parser.getName();
				if(startTag.equals(TagName)){
					return jo;
				}
			}
		}
	}
	
	private JSONObject parseAttributes(JSONObject jo,XmlPullParser parser) throws Exception{
		// Copies every attribute into jo as a string and returns the same object, so a caller can
		// create and fill it in one expression.
		int length = parser.getAttributeCount();
		for(int i = 0;i<length;++i){
			jo.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return jo;
	}
	
	@Override
	public <T> void deleteAll(Class<T> itemClazz) {
		// The itemClazz argument is ignored; the five goods tables written through deleteOrInsert
		// are cleared together.
		XDB.getInstance().deleteAll(GoodsOfflineData.class,true);
		XDB.getInstance().deleteAll(GoodsOfflineTypeData.class,true);
		XDB.getInstance().deleteAll(GoodsLevelPriceData.class,true);
		XDB.getInstance().deleteAll(GoodsSpecialPriceData.class,true);
		XDB.getInstance().deleteAll(WareHouseOffline.class,true);
	}
	
	@Override
	public void interceptRequestParams(RequestParams rp) {
		super.interceptRequestParams(rp);
		// Runs the inherited parameter setup first, then flags the download request with is_xml=1
		// to match the XML that onHandleDownloadFile parses.
		rp.add("is_xml", "1");
	}
	
	// Doubles the quote character so a value cannot break out of its SQL string literal
	private static String escapeSql(String value,String quote){
		return value == null ? null : value.replace(quote, quote + quote);
	}
	
	@Override
	public JSONObject onHandleEvent(String funId,Event event,String url,RequestParams rp) throws Exception{
		if(event.getEventCode()==WQEventCode.HTTP_ReportGoodsList){
			// An empty or missing id becomes "0", so the rows whose pid is "0" are listed.
			String id = XHttpRunner.getUrlParams(rp, "id");
			if(TextUtils.isEmpty(id)){
				id = "0";
			}
			List<GoodsOfflineData> gods = XDB.getInstance().readAll(XDB.getTableName(GoodsOfflineData.class), "pid='"+escapeSql(id, "'")+"'",true);
			List<GoodsOfflineTypeData> gots = XDB.getInstance().readAll(XDB.getTableName(GoodsOfflineTypeData.class),"pid='"+escapeSql(id, "'")+"'",true);
			
			JSONObject jo = new JSONObject();
			JSONArray ja = new JSONArray();
			// Category rows come first, each marked istype "1", followed by the goods rows with
			// the same pid.
			for(GoodsOfflineTypeData got : gots){
				JSONObject joItem = new JSONObject(got.mJsonData);
				joItem.put("istype", "1");
				ja.put(joItem);
			}
			for(GoodsOfflineData god : gods){
				ja.put(new JSONObject(god.mJsonData));
			}
			jo.put("list", ja);
			return jo;
		}else if(event.getEventCode()==WQEventCode.HTTP_ReportSearchGoods){
			String name = XHttpRunner.getUrlParams(rp, "name");
			// The name is matched as a substring with LIKE inside a double-quoted literal, so the
			// double quote is the character escaped here.
			List<GoodsOfflineData> gods = XDB.getInstance().readAll(XDB.getTableName(GoodsOfflineData.class), "name like \"%"+escapeSql(name, "\"")+"%\"",true);
			
			JSONObject jo = new JSONObject();
			JSONArray ja = new JSONArray();
			for(GoodsOfflineData god : gods){
				ja.put(new JSONObject(god.mJsonData));
			}
			jo.put("list", ja);
			return jo;
		}else if(event.getEventCode()==WQEventCode.HTTP_GetBarCodeGoodsDetail){
			String barcode = XHttpRunner.getUrlParams(rp, "barcode");
			// An empty barcode, or a null result from readAll, falls through to the empty
			// JSONObject returned at the end.
			if(!TextUtils.isEmpty(barcode)){
				List<GoodsOfflineData> gods = XDB.getInstance().readAll(XDB.getTableName(GoodsOfflineData.class), "barcode='"+escapeSql(barcode, "'")+"'",true);
				if(gods!=null){
					JSONObject jo = new JSONObject();
					JSONArray ja = new JSONArray();
					for(GoodsOfflineData god : gods){
						String cliid = XHttpRunner.getUrlParams(rp, "cli_id");
						JSONObject joGoods =new JSONObject(god.mJsonData);
						// When a client id is given, the first entry of readPrice's list is
						// attached as cli_price; that entry is a special, level or unified price,
						// chosen by the rules in readPrice.
						if(!TextUtils.isEmpty(cliid)){
							JSONObject joPrice = readPrice(cliid, god.getId());
							SelectSinglePriceActivity.Price price = WUtils.getFirstItem(JsonParseUtils.parseArrays(joPrice, "list", SelectSinglePriceActivity.Price.class));
							if(price!=null){
								joGoods.put("cli_price", price.price);
							}
						}
						ja.put(joGoods);
					}
					jo.put("list", ja);
					return jo;
				}
			}
		}else if(event.getEventCode()==WQEventCode.HTTP_ReportGoodsCliPrice){
			String cliid = XHttpRunner.getUrlParams(rp, "cli_id");
			String gid = XHttpRunner.getUrlParams(rp, "goods_id");
			JSONObject joPrice = readPrice(cliid, gid);
			// If the goods id is not stored locally, readPrice returns null and the empty
			// JSONObject at the end is returned instead.
			if(joPrice!=null){
				return joPrice;
			}
		}else if(event.getEventCode()==WQEventCode.HTTP_GoodsInfo){
			String id = XHttpRunner.getUrlParams(rp, "id");
			// Builds titled sections of name/val rows. The goods-info section holds the name, the
			// category looked up by the goods' pid, and the barcode when it is not empty. An
			// other-prices section follows only when price_list is not empty. An unknown id yields
			// an empty object.
			JSONObject ret = new JSONObject();
			Context context = XApplication.getApplication();
			GoodsOfflineData god = (GoodsOfflineData)XDB.getInstance().readById(XDB.getTableName(GoodsOfflineData.class), id,true);
			if(god!=null){
				Goods goods = JsonParseUtils.buildObject(Goods.class, new JSONObject(god.mJsonData));
				if(goods!=null){
					JSONArray ja = new JSONArray();
					JSONObject joItem = new JSONObject();
					joItem.put("title", context.getString(R.string.goods_info));
					JSONArray items = new JSONArray();
					items.put(buildItem(R.string.goods_name,goods.getName()));
					GoodsOfflineTypeData gotd = XDB.getInstance().readById(god.pid, GoodsOfflineTypeData.class,true);
					if(gotd!=null){
						items.put(buildItem(R.string.goods_type,gotd.name));
					}
					
					if(!TextUtils.isEmpty(goods.barcode)){
						items.put(buildItem(R.string.barcode,goods.barcode));
					}
					joItem.put("items", items);
					ja.put(joItem);
					if(goods.price_list!=null&&goods.price_list.size()>0){
						joItem = new JSONObject();
						joItem.put("title", context.getString(R.string.goods_other_price));
						items = new JSONArray();
						for(Goods.CustomPrice cp : goods.price_list){
							// Each custom price is prefixed with the fullwidth yen sign U+FFE5.
							items.put(buildItem(cp.name,"\uffe5"+String.valueOf(cp.price)));
						}
						joItem.put("items", items);
						ja.put(joItem);
					}
					ret.put("list", ja);
					return ret;
				}
			}
			return ret;
		}else if(event.getEventCode()==WQEventCode.HTTP_Warehouse){
			List<WareHouseOffline> whs = XDB.getInstance().readAll(WareHouseOffline.class,true);
			JSONObject jo = new JSONObject();
			if(whs!=null){
				JSONArray ja = new JSONArray();
				for(WareHouseOffline wh : whs){
					try{
						// Entries whose name is empty or the literal text "null" are left out; an
						// entry with no name key makes getString throw, and the catch skips it.
						JSONObject joItem = new JSONObject(wh.mJsonData);
						String name = joItem.getString("name");
						if(TextUtils.isEmpty(name)||"null".equals(name)){
							continue;
						}
						ja.put(joItem);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				jo.put("list", ja);
				return jo;
			}
			return jo;
		}
		// Unrecognised event codes, and branches above that found nothing to return, end with an
		// empty JSONObject.
		JSONObject jo = new JSONObject();
		return jo;
	}
	
	/**
	 * Resolves the string resource and delegates, producing an object such as {"name": label,
	 * "val": value} for the goods-info sections.
	 */
	public JSONObject buildItem(int resid,String val) throws JSONException{
		return buildItem(XApplication.getApplication().getString(resid), val);
	}
	
	public JSONObject buildItem(String name,String val) throws JSONException{
		JSONObject joItem = new JSONObject();
		joItem.put("name", name);
		joItem.put("val", val);
		return joItem;
	}
	
	/**
	 * Chooses prices in priority order. First come special prices stored for this goods and
	 * client. Next, if the client is stored and the goods' price_type is 2, come level prices for
	 * the client's cli_level_id. Otherwise a single unified-price entry is built from the goods'
	 * own price. Each result has is_edit and a list, and null means the goods id is not stored.
	 * Example: goods with price_type 1 and no special price get the unified entry.
	 */
	public JSONObject readPrice(String cliid,String gid) throws Exception{
		GoodsOfflineData god = XDB.getInstance().readById(gid, GoodsOfflineData.class,true);
		if(god!=null){
			List<GoodsSpecialPriceData> gsps = XDB.getInstance().readAll(XDB.getTableName(GoodsSpecialPriceData.class), "mer_id='"+escapeSql(gid, "'")+"' and cli_id='"+escapeSql(cliid, "'")+"'",true);
			if(gsps!=null&&gsps.size()>0){
				JSONObject jo = new JSONObject();
				jo.put("is_edit", true);
				JSONArray ja = new JSONArray();
				for(GoodsSpecialPriceData gsp : gsps){
					JSONObject joItem = new JSONObject(gsp.mJsonData);
					joItem.put("name", WUtils.getString(R.string.report_order_special_price));
					joItem.put("is_use", true);
					ja.put(joItem);
				}
				jo.put("list", ja);
				return jo;
			}else{
				Company c = OfflineManager.getInstance().readData(Company.class,cliid);
				JSONObject joGoods = new JSONObject(god.mJsonData);
				if(c!=null&&WUtils.safeGetInt(joGoods, "price_type")==2){
					List<GoodsLevelPriceData> glps = XDB.getInstance().readAll(XDB.getTableName(GoodsLevelPriceData.class), "mer_id='"+escapeSql(gid, "'")+"' and cli_level_id='"+c.cli_level_id+"'",true);
					if(glps!=null&&glps.size()>0){
						JSONObject jo = new JSONObject();
						jo.put("is_edit", true);
						JSONArray ja = new JSONArray();
						for(GoodsLevelPriceData glp : glps){
							JSONObject joItem = new JSONObject(glp.mJsonData);
							joItem.put("is_use", true);
							ja.put(joItem);
						}
						jo.put("list", ja);
						return jo;
					}
				}
				{
					JSONObject jo = new JSONObject();
					jo.put("is_edit", true);
					JSONArray ja = new JSONArray();
					JSONObject joItem = new JSONObject();
					joItem.put("id",UUID.randomUUID().toString());
					joItem.put("price", joGoods.getString("price"));
					joItem.put("name", XApplication.getApplication().getString(R.string.report_order_unify_price));
					joItem.put("is_use", "1");
					ja.put(joItem);
					jo.put("list", ja);
					return jo;
				}
			}
		}
		return null;
	}
}
