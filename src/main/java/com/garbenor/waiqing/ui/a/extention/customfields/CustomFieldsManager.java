/*
 * Maps server-defined custom field types to the UI behaviour of fill and detail screens, and loads
 * the field definitions. The eager singleton's constructor registers GetRunner for
 * HTTP_GetCustomFields and fills four type-keyed tables: launch activity classes, shared launch
 * providers, detail-item updaters and child-view click handlers. The build methods read those
 * tables to produce info items, launch providers, find results and HTTP value providers for one
 * CustomFields. Field definitions are cached per funId in XDB; GetRunner returns the cache when it
 * has one and refreshes it on a background thread.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillActivity.FillFindResultToHttpValueProvider;
import com.garbenor.waiqing.activity.FillActivity.LaunchActivityInfoItemLaunchProvider;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity.InfoItemChildViewClickHandler;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItemUpdater;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.editactivity.SingleLineEditActivity;
import com.garbenor.waiqing.editactivity.SingleLinePhoneEditActivity;
import com.garbenor.waiqing.infoitem.childviewclickhandler.PhoneInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.updater.PhoneInfoItemUpdater;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.offline.OfflineEventParam;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFieldsManager {
	
	/**
	 * Eager instance: the first use of the class runs the constructor, which registers the event
	 * runner and the type tables.
	 */
	private static CustomFieldsManager sInstance = new CustomFieldsManager();
	
	public static CustomFieldsManager getInstance(){
		return sInstance;
	}
	
	/**
	 * Types whose activity needs the field itself ("select", "multiselect"); each lookup is
	 * wrapped in a fresh per-field provider.
	 */
	private HashMap<String, Class<? extends Activity>> mMapTypeToProvider = new HashMap<String, Class<? extends Activity>>();
	/**
	 * Type-wide provider instances, shared by every field of that type;
	 * buildInfoItemLaunchProvider checks them before mMapTypeToProvider.
	 */
	private HashMap<String, FillActivity.InfoItemLaunchProvider> mMapTypeToPublicProvider = 
			new HashMap<String, FillActivity.InfoItemLaunchProvider>();
	/**
	 * In the constructor only "tel" gets an updater and a click handler, so detail items of other
	 * types receive null for both.
	 */
	private HashMap<String, InfoItemUpdater> mMapTypeToInfoItemUpdater = new HashMap<String, InfoItemAdapter.InfoItemUpdater>();
	private HashMap<String, InfoItemChildViewClickHandler> mMapTypeToInfoItemChildViewClickHandler 
			= new HashMap<String, PullToRefreshTabButtonActivity.InfoItemChildViewClickHandler>();
	
	private CustomFieldsManager(){
		// requestCustomFields only has an effect because this runner is bound to the event code
		// here.
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_GetCustomFields, new GetRunner());
		
		registerInfoItemLaunchClass("select", CustomFieldsSelectActivity.class);
		registerInfoItemLaunchClass("multiselect", CustomFieldsSelectActivity.class);
		
		registerPublicInfoItemLaunchProvider("date", 
				new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.dfBarsYMd,false));
		registerPublicInfoItemLaunchProvider("datetime", 
				new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.dfBarsYMdHm,true));
		registerPublicInfoItemLaunchProvider("input", 
				new FillActivity.LaunchActivityInfoItemLaunchProvider(SingleLineEditActivity.class));
		registerPublicInfoItemLaunchProvider("textarea", 
				new FillActivity.LaunchActivityInfoItemLaunchProvider(EditActivity.class));
		registerPublicInfoItemLaunchProvider("number", 
				new FillActivity.LaunchActivityInfoItemLaunchProvider(CustomFieldsEditNumberActivity.class));
		registerPublicInfoItemLaunchProvider("tel", 
				new FillActivity.LaunchActivityInfoItemLaunchProvider(SingleLinePhoneEditActivity.class));

		registerInfoItemUpdater("tel", new PhoneInfoItemUpdater());
		registerInfoItemChildViewClickHandler("tel", new PhoneInfoItemChildViewClickHandler());
	}
	
	/**
	 * The result arrives through the event system, not as a return value; funId is the parameter
	 * GetRunner reads at index 0, and OfflineEventParam lets OfflineManager mark the request as
	 * offline.
	 */
	public void requestCustomFields(String funId,XBaseActivity activity){
		AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_GetCustomFields
				, activity,funId , new OfflineEventParam(activity));
	}
	
	/**
	 * Reads the local cache only and never the network; returns an empty list when nothing is
	 * cached for funId.
	 */
	public List<CustomFields> getCacheCustomFields(String funId){
		CustomFieldsGroup group = XDB.getInstance().readById(funId, CustomFieldsGroup.class,true);
		return group == null?Collections.<CustomFields>emptyList():group.mCustomFields;
	}
	
	/**
	 * Returns the first field with a matching alias, or null when cfs is null or nothing matches;
	 * TextUtils.equals also matches a null alias to a null alias.
	 */
	public static CustomFields findCustomFieldsByAlias(List<CustomFields> cfs,String alias){
		if(cfs != null){
			for(CustomFields cf : cfs){
				if(TextUtils.equals(cf.alias, alias)){
					return cf;
				}
			}
		}
		return null;
	}
	
	/**
	 * HashMap.put, so registering a type again replaces the earlier class.
	 */
	public void registerInfoItemLaunchClass(String type,Class<? extends Activity> clazz){
		mMapTypeToProvider.put(type, clazz);
	}
	
	public void registerPublicInfoItemLaunchProvider(String type,FillActivity.InfoItemLaunchProvider provider){
		mMapTypeToPublicProvider.put(type, provider);
	}
	
	private FillActivity.InfoItemLaunchProvider getPublicInfoItemLaunchProvider(String type){
		return mMapTypeToPublicProvider.get(type);
	}
	
	private Class<? extends Activity> getInfoItemLaunchClass(String type){
		return mMapTypeToProvider.get(type);
	}
	
	public void registerInfoItemUpdater(String type,InfoItemUpdater updater){
		mMapTypeToInfoItemUpdater.put(type, updater);
	}
	
	public InfoItemUpdater getInfoItemUpdater(String type){
		return mMapTypeToInfoItemUpdater.get(type);
	}
	
	public void registerInfoItemChildViewClickHandler(String type,InfoItemChildViewClickHandler handler){
		mMapTypeToInfoItemChildViewClickHandler.put(type, handler);
	}
	
	public InfoItemChildViewClickHandler getInfoItemChildViewClickHandler(String type){
		return mMapTypeToInfoItemChildViewClickHandler.get(type);
	}
	
	public InfoItem buildFillInfoItem(CustomFields cf){
		// The alias serves as both the item id and its label, and that is the id
		// FillCustomFieldsListener uses for launch info.
		return buildFillInfoItem(cf, InfoItem.build(cf.alias, cf.alias));
	}
	
	/**
	 * Changes and returns the passed item. Required fields get the must-fill colour; only "input"
	 * fields are forced to a single line.
	 */
	public InfoItem buildFillInfoItem(CustomFields cf,InfoItem ii){
		ii.name(cf.alias).showArrow(true);
		if(cf.is_must){
			ii.nameColorResId(R.color.must_fit_light);
		}
		if("input".equals(cf.type)){
			ii.singleLine(true);
		}
		return ii;
	}
	
	public InfoItem buildDetailInfoItem(CustomFields cf){
		// For types without a registration both the updater and the handler are null.
		InfoItem ii = InfoItem.build(cf.alias, cf.alias)
				.infoItemUpdater(getInfoItemUpdater(cf.type))
				.childViewClickHandler(getInfoItemChildViewClickHandler(cf.type));
		return ii;
	}
	
	public InfoItem buildAndSetDetailInfoItem(CustomFields cf){
		// Fills the new detail item with the field's current value, converted by the same provider
		// the fill screen uses.
		return buildDetailInfoItem(cf).update(buildFindResult(cf));
	}
	
	
	/**
	 * Built per field so the launched activity gets the field definition under "custom_fields",
	 * which CustomFieldsSelectActivity reads back in onCreate.
	 */
	private static class CustomFieldsLaunchActivityInfoItemLaunchProvider extends LaunchActivityInfoItemLaunchProvider{

		CustomFields mFields;
		
		public CustomFieldsLaunchActivityInfoItemLaunchProvider(
				Class<? extends Activity> clazz,CustomFields fields) {
			super(clazz);
			mFields = fields;
		}
		
		@Override
		public void onInterceptLaunchIntent(FillActivity activity, Intent i) {
			super.onInterceptLaunchIntent(activity, i);
			i.putExtra("custom_fields", mFields);
		}
		
		@Override
		public FindResult onBuildFindResult(String value) {
			// For select fields the stored value is a JSON array of id/name objects, split here
			// into ids and names; if parsing fails, the base conversion handles the raw string.
			if(mFields.isSelect()){
				try {
					List<IdAndName> items = JsonParseUtils.parseArrays(new JSONArray(value), IdAndName.class);
					return new FindResult(IdAndName.getIds(items), IdAndName.getNames(items));
				} catch (Exception e) {
				}
			}
			return super.onBuildFindResult(value);
		}
	}
	
	public FillActivity.InfoItemLaunchProvider buildInfoItemLaunchProvider(CustomFields cf){
		FillActivity.InfoItemLaunchProvider launchprovider = null;
		String type = cf.type;
		// Shared providers take priority. The per-field class is used only when no shared provider
		// exists, and the result is null for a type found in neither table.
		if((launchprovider = getPublicInfoItemLaunchProvider(type)) == null){
			Class<? extends Activity> clazz = getInfoItemLaunchClass(type);
			if(clazz != null){
				launchprovider = new CustomFieldsLaunchActivityInfoItemLaunchProvider(clazz, cf);
			}
		}
		return launchprovider;
	}
	
	public FillActivity.FillFindResultToHttpValueProvider buildHttpValueProvider(CustomFields cf){
		return new CustomFieldsFindResultToHttpValueProvider(cf);
	}
	
	public FindResult buildDefaultFindResult(CustomFields cf,FillActivity.InfoItemLaunchProvider provider){
		// Converts default_val instead of val; with no provider there is no default result at all.
		return provider == null?null:provider.onBuildFindResult(cf.default_val);
	}
	
	public FindResult buildDefaultFindResult(CustomFields cf){
		FillActivity.InfoItemLaunchProvider provider = buildInfoItemLaunchProvider(cf);
		return buildDefaultFindResult(cf, provider);
	}
	
	public FindResult buildFindResult(CustomFields cf){
		FillActivity.InfoItemLaunchProvider launchProvider = buildInfoItemLaunchProvider(cf);
		// With no provider the raw val is both the id and the displayed text.
		return launchProvider == null?new FindResult(cf.val, cf.val):launchProvider.onBuildFindResult(cf.val);
	}
	
	/**
	 * Builds the value stored in the "val" key of ext_field.
	 */
	public String findResultToVal(CustomFields cf,FindResult result){
		String value;
		if(cf.isSelect()){
			JSONArray jaVal = new JSONArray();
			String ids = result.getId();
			String names = result.showString;
			// When the ids or the names are empty the result is "[]".
			if(!TextUtils.isEmpty(ids) && !TextUtils.isEmpty(names)){
				
				try {

					// Pairs ids and names by position: ids "1,2" and names "A,B" give
					// [{"id":"1","name":"A"},{"id":"2","name":"B"}]. If there are fewer names, the
					// exception is caught and the array keeps the pairs already added.
					String[] idsArray = ids.split(",");
					String[] namesArray = names.split(",");
					if(idsArray != null && idsArray.length > 0){
						JSONObject joItem;
						for(int i=0;i<idsArray.length;i++){
							joItem = new JSONObject();
							joItem.put("id", idsArray[i]);
							joItem.put("name", namesArray[i]);
							jaVal.put(joItem);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			value = jaVal.toString();
		}else{
			// Non-select fields send the id alone.
			value = result.getId();
		}
		return value;
	}
	
	/**
	 * Writes two things into the shared request map: a plain entry under the field name, and an
	 * entry appended to the "ext_field" JSON array.
	 */
	private static class CustomFieldsFindResultToHttpValueProvider implements FillFindResultToHttpValueProvider{
		
		CustomFields mFields;

		public CustomFieldsFindResultToHttpValueProvider(CustomFields fields) {
			super();
			mFields = fields;
		}

		@Override
		public void findResultToHttpValue(String id,FindResult result, HashMap<String, String> mapValues) {
			mapValues.put(mFields.name, result.getId());
			// ext_field builds up across all fields writing into the same map, so each call parses
			// the array so far and appends one object.
			JSONArray ja = WUtils.safeToJsonArray(mapValues.get("ext_field"));
			JSONObject jo = WUtils.itemToJsonObject(mFields);
			WUtils.safePut(jo, "val", CustomFieldsManager.getInstance().findResultToVal(mFields, result));
			// The copy of the field keeps its definition plus the new "val", but "content" is
			// dropped before it is appended.
			jo.remove("content");
			ja.put(jo);
			mapValues.put("ext_field", ja.toString());
		}
		
	};
	
	/**
	 * Handles HTTP_GetCustomFields with the cache-first policy described below.
	 */
	private class GetRunner extends XHttpRunner{

		@Override
		public void onEventRun(final Event event) throws Exception {
			final String funId = (String) event.getParamAtIndex(0);
			CustomFieldsGroup cf = XDB.getInstance().readById(funId, CustomFieldsGroup.class,true);
			// Offline requests use the cache only; with no cache the event gets neither a return
			// value nor success.
			if(OfflineManager.getInstance().isOfflineRequest(event)){
				if(cf != null){
					event.addReturnParam(cf);
					event.setSuccess(true);
				}
			}else{
				// Cached groups whose mVersion is below 1.91 are treated as absent, which forces a
				// blocking full fetch.
				if(cf != null && cf.mVersion < 1.91){
					cf = null;
				}
				
				// With no cache, "0" is sent as update_time; otherwise the cached servertime is
				// sent, so the server can say whether anything changed.
				String update_time;
				if(cf == null){
					update_time = "0";
				}else{
					update_time = String.valueOf(cf.servertime);
				}
				final RequestParams rp = new RequestParams();
				rp.add("fun_id", funId);
				rp.add("update_time", update_time);
				if(cf == null){
					// Without a usable cache the fetch blocks this runner, and the result is
					// stored before it is returned.
					JSONObject jo = doPost(event, "/index/field", rp);
					cf = new CustomFieldsGroup(funId, jo);
					XDB.getInstance().updateOrInsert(cf, true);
					event.addReturnParam(cf);
					event.setSuccess(true);
				}else{
					event.addReturnParam(cf);
					event.setSuccess(true);
					// Return the cached fields right away and refresh the cache in the background
					new Thread(){

						@Override
						public void run() {
							try {
								JSONObject jo = doPost(event, "/index/field", rp);
								if(jo.has("is_update") && jo.getBoolean("is_update")){
									CustomFieldsGroup cf = new CustomFieldsGroup(funId, jo);
									XDB.getInstance().updateOrInsert(cf, true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}.start();
				}
			}
		}
		
	}
	
}
