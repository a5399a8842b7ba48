package com.garbenor.waiqing;

import com.amap.api.location.AMapLocation;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The location part of a draft: the values of the fix it was made at (lat, lng, location,
 * location_type, acc), kept with the draft so that a later upload sends where it was written.
 */
public class LocationDraft implements Serializable{

	private static final long serialVersionUID = 1L;

	private HashMap<String, String> mLocationValues = new HashMap<String, String>();

	/**
	 * Replaces the kept values by those of the fix; null clears them.
	 */
	public void setAMapLocation(AMapLocation location){
		mLocationValues.clear();
		WUtils.locationToMapValues(location, mLocationValues);
	}

	/**
	 * A copy of the kept values, empty without a fix.
	 */
	public HashMap<String, String> getLocationValues(){
		return new HashMap<String, String>(mLocationValues);
	}
}
