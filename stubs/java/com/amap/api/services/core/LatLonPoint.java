// Stand-in for the AMap search SDK (com.amap.api.services.core.LatLonPoint), which Maven Central
// does not serve. A point in degrees as the search services take and return it.
package com.amap.api.services.core;

public class LatLonPoint {

	private final double mLatitude;
	private final double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LatLonPoint)) {
			return false;
		}
		LatLonPoint p = (LatLonPoint) o;
		return Double.compare(mLatitude, p.mLatitude) == 0 && Double.compare(mLongitude, p.mLongitude) == 0;
	}

	@Override
	public int hashCode() {
		long a = Double.doubleToLongBits(mLatitude);
		long b = Double.doubleToLongBits(mLongitude);
		return 31 * (int) (a ^ (a >>> 32)) + (int) (b ^ (b >>> 32));
	}

	@Override
	public String toString() {
		return mLatitude + "," + mLongitude;
	}
}
