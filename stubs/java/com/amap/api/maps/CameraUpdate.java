// Stand-in for the AMap SDK (com.amap.api.maps.CameraUpdate), which Maven Central does not serve.
// A camera change to apply with AMap.moveCamera or animateCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}

	/**
	 * The camera this update gives on a map view of the given size. A bounds update centres the
	 * box and takes the largest zoom at which it fits inside the view less the padding on each side.
	 */
	CameraPosition apply(int width, int height) {
		if (mBounds == null) {
			return new CameraPosition(mTarget, AMap.clampZoom(mZoom));
		}
		double x1 = Projection.worldX(mBounds.southwest.longitude);
		double x2 = Projection.worldX(mBounds.northeast.longitude);
		double y1 = Projection.worldY(mBounds.northeast.latitude);
		double y2 = Projection.worldY(mBounds.southwest.latitude);
		LatLng center = new LatLng(Projection.latitudeOf((y1 + y2) / 2),
				(x1 + x2) / 2 / Projection.TILE_SIZE * 360.0 - 180.0);
		double availW = Math.max(1, width - 2 * mPadding);
		double availH = Math.max(1, height - 2 * mPadding);
		double zoom = AMap.MAX_ZOOM;
		if (x2 - x1 > 0) {
			zoom = Math.min(zoom, log2(availW / (x2 - x1)));
		}
		if (y2 - y1 > 0) {
			zoom = Math.min(zoom, log2(availH / (y2 - y1)));
		}
		return new CameraPosition(center, AMap.clampZoom((float) zoom));
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
