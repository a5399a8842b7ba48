// Stand-in for the AMap SDK (com.amap.api.maps.model.Polyline), which Maven Central does not serve.
// A line through points on the map; it stays in its map's list until removed.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> mOwner;
	private final Runnable mRedraw;
	private final List<LatLng> mPoints;
	private final float mWidth;
	private final BitmapDescriptor mTexture;
	private final boolean mGeodesic;

	/**
	 * Made by the map: owner is the map's line list and redraw asks the map view to draw again.
	 */
	public Polyline(PolylineOptions options, List<Polyline> owner, Runnable redraw) {
		mOwner = owner;
		mRedraw = redraw;
		mPoints = new ArrayList<LatLng>(options.mPoints);
		mWidth = options.mWidth;
		mTexture = options.mUseTexture ? options.mTexture : null;
		mGeodesic = options.mGeodesic;
	}

	/**
	 * Returns a copy, so a caller that sorts it does not change the line.
	 */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mPoints);
	}

	public float getWidth() {
		return mWidth;
	}

	public BitmapDescriptor getCustomTexture() {
		return mTexture;
	}

	public boolean isGeodesic() {
		return mGeodesic;
	}

	public void remove() {
		if (mOwner.remove(this)) {
			mRedraw.run();
		}
	}
}
