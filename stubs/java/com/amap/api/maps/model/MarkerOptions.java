// Stand-in for the AMap SDK (com.amap.api.maps.model.MarkerOptions), which Maven Central does not serve.
// Describes a marker before AMap.addMarker places it.
package com.amap.api.maps.model;

public final class MarkerOptions {

	LatLng mPosition;
	BitmapDescriptor mIcon;
	// The SDK's default anchor is the bottom centre of the icon.
	float mAnchorU = 0.5f;
	float mAnchorV = 1.0f;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}
}
