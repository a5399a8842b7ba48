// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocationListener), which Maven
// Central does not serve. Hears the fixes LocationManagerProxy delivers.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	public void onLocationChanged(AMapLocation location);
}
