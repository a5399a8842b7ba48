/*
 * Groups some fill-form items under an id prefix and merges their values into one JSON string
 * stored under a single key. createFillDataStart registers a plugin and remembers it as the
 * current one. Items built before createFillDataEnd get a prefixed id, may be empty and use
 * normal_black for their name; items built after that pass through unchanged. When HTTP values are
 * built, ids starting with the prefix have their values merged into the JSON object held under
 * mJsonKey.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.library.R;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class SubFillDataPlugin implements FillActivity.FillItemBuildIntercpeterPlugin,
		FillActivity.FillFindResultToHttpValueProviderIntercepterPlugin,InfoItemAddInterceptPlugin{
	
	/**
	 * Only one start can be pending. A second start before the end call replaces it, and the first
	 * plugin then keeps mChangeId true.
	 */
	private static SubFillDataPlugin curStarting;
	public static SubFillDataPlugin createFillDataStart(FillActivity activity,
			String idPrefix,String jsonKey){
		SubFillDataPlugin p = new SubFillDataPlugin(idPrefix, jsonKey);
		activity.registerPlugin(p);
		curStarting = p;
		return p;
	}
	
	public static void createFillDataEnd(){
		if(curStarting != null){
			curStarting.onCreateFillDataEnd();
			curStarting = null;
		}
	}
	
	protected String mIdPrefix;
	protected String mJsonKey;
	protected boolean mChangeId = true;
	
	public SubFillDataPlugin(String idPrefix,String jsonKey){
		mIdPrefix = idPrefix;
		mJsonKey = jsonKey;
	}
	
	public SubFillDataPlugin onCreateFillDataEnd(){
		mChangeId = false;
		return this;
	}
	
	@Override
	public void onInterceptFillItemBuild(FillActivity.FillItemBuilder builder,
			InfoItemAdapter.InfoItem item) {
		if(mChangeId){
			builder.changeId(buildId(item.getId()));
			builder.canEmpty(true);
			item.nameColorResId(R.color.normal_black);
		}
	}

	@Override
	public void onInterceptAddInfoItem(InfoItemAdapter.InfoItem ii) {
		ii.setId(buildId(ii.getId()));
	}
	
	/**
	 * With prefix "house" and item id "area", this returns "house-area".
	 */
	public String buildId(String itemId){
		return mIdPrefix + "-" + itemId;
	}
	
	@Override
	public boolean onInterceptBuildHttpValue(String id,
			FillActivity.FillFindResultToHttpValueProvider provider, FindActivity.FindResult result,
			HashMap<String, String> values) {
		boolean used = false;
		// Returning true marks this id as handled by the plugin.
		if(id.startsWith(mIdPrefix)){
			used = true;
			// The JSON already stored under the key is read first, so several prefixed items add
			// up in one object; when that yields null, a new object is used.
			JSONObject jo = WUtils.safeToJsonObject(values.get(mJsonKey));
			if(jo == null){
				jo = new JSONObject();
			}
			// The shared map is cleared so values from the previous item are not merged again.
			mTemps.clear();
			provider.findResultToHttpValue(id, result, mTemps);
			WUtils.safePutMapToJsonObject(jo, mTemps);
			values.put(mJsonKey, jo.toString());
		}
		return used;
	}
	
	private HashMap<String, String> mTemps = new HashMap<String, String>();
	
}
