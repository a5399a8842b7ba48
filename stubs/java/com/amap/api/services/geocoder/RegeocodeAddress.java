// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.RegeocodeAddress), which Maven
// Central does not serve. The address found for a point: the full written address and its city.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private final String mFormatAddress;
	private final String mCity;

	RegeocodeAddress(String formatAddress, String city) {
		mFormatAddress = formatAddress;
		mCity = city;
	}

	/** Null when no known place is near the point. */
	public String getFormatAddress() {
		return mFormatAddress;
	}

	public String getCity() {
		return mCity;
	}
}
