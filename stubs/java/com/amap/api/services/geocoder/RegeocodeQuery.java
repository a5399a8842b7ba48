// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.RegeocodeQuery), which Maven
// Central does not serve. Asks for the address at a point, looking no further than radius metres.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	private final LatLonPoint mPoint;
	private final float mRadius;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		mPoint = point;
		mRadius = radius;
	}

	public LatLonPoint getPoint() {
		return mPoint;
	}

	public float getRadius() {
		return mRadius;
	}
}
