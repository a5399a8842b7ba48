// Stand-in for the AMap SDK (com.amap.api.maps.model.Circle), which Maven Central does not serve.
// A circle of a radius in metres around a point; it stays in its map's list until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Circle {

	private final List<Circle> mOwner;
	private final Runnable mRedraw;
	private LatLng mCenter;
	private double mRadius;
	private final int mFillColor;
	private final int mStrokeColor;
	private final float mStrokeWidth;

	/**
	 * Made by the map: owner is the map's circle list and redraw asks the map view to draw again.
	 */
	public Circle(CircleOptions options, List<Circle> owner, Runnable redraw) {
		mCenter = options.mCenter;
		mRadius = options.mRadius;
		mFillColor = options.mFillColor;
		mStrokeColor = options.mStrokeColor;
		mStrokeWidth = options.mStrokeWidth;
		mOwner = owner;
		mRedraw = redraw;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public void setCenter(LatLng center) {
		mCenter = center;
		mRedraw.run();
	}

	public double getRadius() {
		return mRadius;
	}

	public void setRadius(double radius) {
		mRadius = radius;
		mRedraw.run();
	}

	public int getFillColor() {
		return mFillColor;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void remove() {
		if (mOwner.remove(this)) {
			mRedraw.run();
		}
	}
}
