// Stand-in for the AMap SDK (com.amap.api.maps.SupportMapFragment), which Maven Central does not
// serve. A support-library fragment that shows the map as a plain view (no tiles) and hands out its AMap.
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private AMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapCanvasView view = new MapCanvasView(inflater.getContext());
		if (mMap == null) {
			mMap = new AMap(view);
		} else {
			mMap.setView(view);
		}
		return view;
	}

	/**
	 * Null until the fragment is attached to an activity.
	 */
	public AMap getMap() {
		if (mMap == null && getActivity() != null) {
			mMap = new AMap(new MapCanvasView(getActivity()));
		}
		return mMap;
	}
}
