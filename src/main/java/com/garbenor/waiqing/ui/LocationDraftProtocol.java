/*
 * Lets a draft screen give its time and location form values and take an AMap location fix.
 */
package com.garbenor.waiqing.ui;

import com.amap.api.location.AMapLocation;

import java.util.HashMap;

public interface LocationDraftProtocol {
	public String getTime();
	public HashMap<String, String> getLocationValues();
	public void setAMapLocation(AMapLocation aMapLocation);
}
