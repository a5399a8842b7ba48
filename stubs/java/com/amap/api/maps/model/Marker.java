// Stand-in for the AMap SDK (com.amap.api.maps.model.Marker), which Maven Central does not serve.
// A point icon on the map; it stays in its map's marker list until destroyed or the map is cleared.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Marker {

	private final List<Marker> mOwner;
	private final Runnable mRedraw;
	private LatLng mPosition;
	private BitmapDescriptor mIcon;
	private final float mAnchorU;
	private final float mAnchorV;
	private Object mObject;
	private boolean mVisible = true;

	/**
	 * Made by the map: owner is the map's marker list and redraw asks the map view to draw again.
	 */
	public Marker(MarkerOptions options, List<Marker> owner, Runnable redraw) {
		mPosition = options.mPosition;
		mIcon = options.mIcon;
		mAnchorU = options.mAnchorU;
		mAnchorV = options.mAnchorV;
		mOwner = owner;
		mRedraw = redraw;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		mRedraw.run();
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		mRedraw.run();
	}

	public ArrayList<BitmapDescriptor> getIcons() {
		ArrayList<BitmapDescriptor> list = new ArrayList<BitmapDescriptor>();
		if (mIcon != null) {
			list.add(mIcon);
		}
		return list;
	}

	public float getAnchorU() {
		return mAnchorU;
	}

	public float getAnchorV() {
		return mAnchorV;
	}

	/**
	 * A hidden marker stays on the map but is neither drawn nor tapped.
	 */
	public void setVisible(boolean visible) {
		mVisible = visible;
		mRedraw.run();
	}

	public boolean isVisible() {
		return mVisible;
	}

	public Object getObject() {
		return mObject;
	}

	public void setObject(Object object) {
		mObject = object;
	}

	public void destroy() {
		if (mOwner.remove(this)) {
			mRedraw.run();
		}
	}
}
