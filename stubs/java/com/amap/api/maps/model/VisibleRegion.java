// Stand-in for the AMap SDK (com.amap.api.maps.model.VisibleRegion), which Maven Central does not serve.
// The part of the earth the map view shows, computed by the map's Projection.
package com.amap.api.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
