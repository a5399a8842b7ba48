// Stand-in for the AMap SDK (com.amap.api.maps.UiSettings), which Maven Central does not serve.
// Switches for the map's own controls. The stand-in map draws +/- zoom controls while they are
// enabled; it has no rotate or tilt gestures, so those switches are only kept.
package com.amap.api.maps;

public final class UiSettings {

	private final Runnable mRedraw;
	boolean mZoomControlsEnabled = true;
	boolean mRotateGesturesEnabled = true;
	boolean mTiltGesturesEnabled = true;

	UiSettings(Runnable redraw) {
		mRedraw = redraw;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
		mRedraw.run();
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		mTiltGesturesEnabled = enabled;
	}
}
