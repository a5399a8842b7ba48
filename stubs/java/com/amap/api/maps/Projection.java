// Stand-in for the AMap SDK (com.amap.api.maps.Projection), which Maven Central does not serve.
// Converts between map points and screen pixels of the map view with the Web Mercator projection
// (a world 256 * 2^zoom pixels wide), for the camera at the time it was taken.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public final class Projection {

	static final double TILE_SIZE = 256;
	private static final double MAX_LAT = 85.05112878;

	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng point) {
		double scale = Math.pow(2, mCamera.zoom);
		double x = (worldX(point.longitude) - worldX(mCamera.target.longitude)) * scale + mWidth / 2.0;
		double y = (worldY(point.latitude) - worldY(mCamera.target.latitude)) * scale + mHeight / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng sw = fromScreen(0, mHeight);
		LatLng ne = fromScreen(mWidth, 0);
		return new VisibleRegion(new LatLngBounds(sw, ne));
	}

	LatLng fromScreen(double sx, double sy) {
		double scale = Math.pow(2, mCamera.zoom);
		double wx = worldX(mCamera.target.longitude) + (sx - mWidth / 2.0) / scale;
		double wy = worldY(mCamera.target.latitude) + (sy - mHeight / 2.0) / scale;
		return new LatLng(latitudeOf(wy), wx / TILE_SIZE * 360.0 - 180.0);
	}

	/**
	 * Metres one screen pixel covers at a latitude, for drawing radii given in metres.
	 */
	double metersPerPixel(double latitude) {
		return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137.0
				/ (TILE_SIZE * Math.pow(2, mCamera.zoom));
	}

	/** Zoom-0 world pixel x of a longitude. */
	static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * TILE_SIZE;
	}

	/** Zoom-0 world pixel y of a latitude, north at 0. */
	static double worldY(double latitude) {
		double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
	}

	static double latitudeOf(double worldY) {
		double n = Math.PI - 2 * Math.PI * worldY / TILE_SIZE;
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
}
