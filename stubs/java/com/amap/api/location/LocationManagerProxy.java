// Stand-in for the AMap location SDK (com.amap.api.location.LocationManagerProxy), which Maven
// Central does not serve. Location is a device: this one reports the position a run sets with
// setLocation (a test, or a developer build). Each registered listener gets the current position
// on the main thread when it registers and again whenever a new position is set; with no position
// set, nothing is reported (as a device without a fix).
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

	private static final String GPS_PROVIDER = "gps";

	private static LocationManagerProxy sInstance;
	private static AMapLocation sCurrentLocation;

	private final List<AMapLocationListener> mListeners = new ArrayList<AMapLocationListener>();
	private boolean mGpsEnable;

	private LocationManagerProxy() {
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocationManagerProxy();
		}
		return sInstance;
	}

	/**
	 * Sets where the device is now and reports it to every registered listener. Null means the
	 * device has no fix any more; then nothing is reported until a position is set again.
	 */
	public static void setLocation(AMapLocation location) {
		LocationManagerProxy proxy;
		synchronized (LocationManagerProxy.class) {
			sCurrentLocation = location == null ? null : new AMapLocation(location);
			proxy = sInstance;
		}
		if (proxy != null && location != null) {
			List<AMapLocationListener> listeners;
			synchronized (proxy.mListeners) {
				listeners = new ArrayList<AMapLocationListener>(proxy.mListeners);
			}
			for (AMapLocationListener l : listeners) {
				proxy.deliver(l);
			}
		}
	}

	/**
	 * Without GPS only fixes from other providers are reported.
	 */
	public void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	/**
	 * Registers the listener (once, however often it is asked) and reports the current position to
	 * it. provider, interval and distance are accepted as the SDK takes them; a position is only
	 * reported when it is set.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
		deliver(listener);
	}

	public void removeUpdates(AMapLocationListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/**
	 * The position last set, as a new fix, or null if none is set.
	 */
	public AMapLocation getLastKnownLocation(String provider) {
		AMapLocation current = currentLocation();
		return current == null ? null : new AMapLocation(current);
	}

	private static synchronized AMapLocation currentLocation() {
		return sCurrentLocation;
	}

	/**
	 * Posts the current position to the main thread; a listener removed before then hears nothing.
	 * Every listener gets its own copy, since listeners change a fix's extras.
	 */
	private void deliver(final AMapLocationListener listener) {
		final AMapLocation current = currentLocation();
		if (current == null || (!mGpsEnable && GPS_PROVIDER.equals(current.getProvider()))) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean registered;
				synchronized (mListeners) {
					registered = mListeners.contains(listener);
				}
				if (registered) {
					listener.onLocationChanged(new AMapLocation(current));
				}
			}
		});
	}
}
