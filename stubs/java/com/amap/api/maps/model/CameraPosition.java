// Stand-in for the AMap SDK (com.amap.api.maps.model.CameraPosition), which Maven Central does not serve.
// Where the map camera looks: the target point and the zoom level.
package com.amap.api.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
