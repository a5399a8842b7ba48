// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.RegeocodeResult), which Maven
// Central does not serve. The answer to a RegeocodeQuery.
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private final RegeocodeAddress mAddress;

	RegeocodeResult(RegeocodeAddress address) {
		mAddress = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return mAddress;
	}
}
