// Stand-in for the AMap SDK (com.amap.api.maps.model.PolylineOptions), which Maven Central does not
// serve. Describes a line through points before AMap.addPolyline places it.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> mPoints = new ArrayList<LatLng>();
	float mWidth = 10f;
	BitmapDescriptor mTexture;
	boolean mUseTexture;
	boolean mGeodesic;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points) {
			mPoints.add(p);
		}
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public void setCustomTexture(BitmapDescriptor texture) {
		mTexture = texture;
	}

	public PolylineOptions setUseTexture(boolean useTexture) {
		mUseTexture = useTexture;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		mGeodesic = geodesic;
		return this;
	}
}
