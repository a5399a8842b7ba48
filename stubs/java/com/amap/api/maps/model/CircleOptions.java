// Stand-in for the AMap SDK (com.amap.api.maps.model.CircleOptions), which Maven Central does not serve.
// Describes a circle (centre, radius in metres, colours) before AMap.addCircle places it.
package com.amap.api.maps.model;

public final class CircleOptions {

	LatLng mCenter;
	double mRadius;
	int mFillColor = 0xff000000;
	int mStrokeColor = 0xff000000;
	float mStrokeWidth = 10f;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}
}
