// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocation), which Maven Central does
// not serve. A position fix: a platform Location plus the SDK's error state (code 0 = a good fix).
package com.amap.api.location;

import android.location.Location;

import com.amap.api.services.core.AMapException;

public class AMapLocation extends Location {

	private AMapException mAMapException = new AMapException();

	public AMapLocation(String provider) {
		super(provider);
	}

	/**
	 * Copies the fix, its extras and, from another AMapLocation, its error state.
	 */
	public AMapLocation(Location location) {
		super(location);
		if (location instanceof AMapLocation) {
			mAMapException = ((AMapLocation) location).mAMapException;
		}
	}

	public AMapException getAMapException() {
		return mAMapException;
	}
}
