// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.GeocodeSearch), which Maven
// Central does not serve. Search is a server: a reverse geocode answers with the address of the
// registered place (PlaceRegistry) nearest to the point within the query's radius, or with an
// address without text when none is that near. The answer comes on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceRegistry;
import com.amap.api.services.core.PoiItem;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		public void onRegeocodeSearched(RegeocodeResult result, int rCode);

		public void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	/** Coordinates in AMap's own (GCJ-02) system. */
	public static final String AMAP = "autonavi";

	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		PoiItem nearest = null;
		double best = Double.MAX_VALUE;
		for (PoiItem p : PlaceRegistry.getPlaces()) {
			double d = PlaceRegistry.distance(query.getPoint(), p.getLatLonPoint());
			if (d <= query.getRadius() && d < best) {
				best = d;
				nearest = p;
			}
		}
		final RegeocodeAddress address = nearest == null
				? new RegeocodeAddress(null, "")
				: new RegeocodeAddress(PlaceRegistry.formatAddress(nearest), nearest.getCityName());
		final OnGeocodeSearchListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(new RegeocodeResult(address), 0);
				}
			}
		});
	}
}
