/*
 * Turns filter choices keyed by group id into the name/value map sent as HTTP parameters. Callers
 * register one provider per group; findResultToHttpValues takes the look type from the look-range
 * group, clears the map and lets each provider whose group is present write its entries. The map
 * is the object getHttpValues returns, so earlier entries, the uid from setLookType included, are
 * gone after a conversion unless a provider writes them again.
 */
package com.garbenor.waiqing.function;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.Map;

public class FindConverter{
	
	protected String mLookType;
	
	/**
	 * A second registration for the same group id replaces the first.
	 */
	protected HashMap<String, FindResultToHttpValueProvider> mHttpMapFindGroupIdToHttpConvertProvider = new HashMap<String, FindResultToHttpValueProvider>();
	private HashMap<String, String> mHttpMapNameValues = new HashMap<String, String>();
	/**
	 * Null until the first conversion, which stores the caller's map itself rather than a copy.
	 */
	private HashMap<String,FindActivity.FindResult> mMapGroupIdToFindResult;
	
	public FindConverter(String defaultLookType){
		// Going through setLookType means the uid entry exists before any conversion.
		setLookType(defaultLookType);
	}
	
	public final void registerFindGroupIdToHttpConvertProvider(
			int groupStringResId,FindResultToHttpValueProvider provider){
		registerFindGroupIdToHttpConvertProvider(
				WUtils.getString(groupStringResId), provider);
	}
	
	public final void registerFindGroupIdToHttpConvertProvider(
			String groupId,FindResultToHttpValueProvider provider){
		mHttpMapFindGroupIdToHttpConvertProvider.put(groupId, provider);
	}
	
	public void setLookType(String lookType){
		mLookType = lookType;
		putHttpNameValues("uid", WUtils.handleLookTypeUidHttpParam("", mLookType));
	}
	
	public String getLookType(){
		return mLookType;
	}

	public HashMap<String,String> getHttpValues(){
		return mHttpMapNameValues;
	}
	
	public HashMap<String,FindActivity.FindResult> getCurrentFindResults(){
		return mMapGroupIdToFindResult;
	}
	
	public void putHttpNameValues(String name,String value){
		mHttpMapNameValues.put(name, value);
	}
	
	public void putAllHttpNameValues(HashMap<String,String> values){
		mHttpMapNameValues.putAll(values);
	}

	public String getHttpValue(String name){
		return mHttpMapNameValues.get(name);
	}
	
	public HashMap<String, String> findResultToHttpValues(HashMap<String, FindActivity.FindResult> mapFindResults){
		// look type
		FindActivity.FindResult fr = mapFindResults.get(WUtils.getString(R.string.look_range));
		// Without a look-range choice the previous look type is kept and passed on.
		if(fr != null){
			mLookType = fr.getId();
		}
		mMapGroupIdToFindResult = mapFindResults;
		mHttpMapNameValues.clear();
		for(Map.Entry<String, FindActivity.FindResult> e : mapFindResults.entrySet()){
			FindResultToHttpValueProvider provider = mHttpMapFindGroupIdToHttpConvertProvider.get(e.getKey());
			if(provider != null){
				// Groups without a provider are skipped; HashMap order is unspecified, so
				// providers writing the same name may win in either order.
				provider.findResultToHttpValue(e.getKey(), e.getValue(), mLookType, mHttpMapNameValues);
			}
		}
		return mHttpMapNameValues;
	}
}
