/*
 * A map screen that shows a client's position and a visit's position as labeled markers. launch
 * puts both coordinate pairs and an anchor flag into the intent. setUpMapIfNeeded centres on the
 * anchored point at zoom 15 and adds the markers, and onMapLoaded later refits the camera to the
 * points that are present. Throughout, a point with either coordinate exactly 0.0 counts as
 * absent, and no marker is drawn for it.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_dichan.R;

public class ClientVisitLookLocationActivity extends BaseMapActivity
									implements AMap.OnMapLoadedListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMap.setOnMapLoadedListener(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.look_location;
	}
	
	public static void launch(Activity act,
			double clientlng,double clientlat,double visitlng,double visitlat,boolean bAnchorClient){
		Intent i = new Intent(act,ClientVisitLookLocationActivity.class);
		i.putExtra("clientlng", clientlng);
		i.putExtra("clientlat", clientlat);
		i.putExtra("visitlng", visitlng);
		i.putExtra("visitlat", visitlat);
		i.putExtra("anchorclient", bAnchorClient);
		act.startActivity(i);
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		double clientlng = getIntent().getDoubleExtra("clientlng", 0.0);
		double clientlat = getIntent().getDoubleExtra("clientlat", 0.0);
		double visitlng = getIntent().getDoubleExtra("visitlng", 0.0);
		double visitlat = getIntent().getDoubleExtra("visitlat", 0.0);
		// By default the camera is anchored on the client.
		boolean bAnchorClient = getIntent().getBooleanExtra("anchorclient", true);
		
		// A present visit with an absent client forces a visit anchor, and an absent visit forces
		// a client anchor. For example, visit (30.1, 120.2), client (0, 0) and flag true give a
		// visit anchor. When both points are absent the camera goes to (0, 0).
		if (visitlng != 0.0 && visitlat != 0.0) {
			if (clientlng == 0.0 || clientlat == 0.0) {
				bAnchorClient = false;
			}
		}else {
			bAnchorClient = true;
		}
		
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				bAnchorClient?new LatLng(clientlat, clientlng):new LatLng(visitlat, visitlng), 15));
		
		// the anchored marker is added last
		if (bAnchorClient) {
			addVisitMarker(visitlat, visitlng);
			addClientMarker(clientlat,clientlng);
		}else {
			addClientMarker(clientlat, clientlng);
			addVisitMarker(visitlat, visitlng);
		}
	}
	
	/**
	 * The label is a white-text TextView on a blue background, turned into a bitmap icon. Nothing
	 * is added when either coordinate is 0.
	 */
	protected void addClientMarker(double lat,double lng){
		if (lat != 0.0 && lng != 0.0) {
			TextView tv = new TextView(this);
			SystemUtils.setTextColorResId(tv, R.color.white);
			tv.setPadding(0, SystemUtils.dipToPixel(this, 4), 0, 0);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setBackgroundResource(R.drawable.track_map_blue);
			tv.setText(R.string.customer);
			mMap.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng))
				.icon(BitmapDescriptorFactory.fromView(tv))
				);
		}
	}
	
	/**
	 * Works like addClientMarker but with a green background and the visit label.
	 */
	protected void addVisitMarker(double lat,double lng){
		if (lat != 0.0 && lng != 0.0) {
			TextView tv = new TextView(this);
			SystemUtils.setTextColorResId(tv, R.color.white);
			tv.setPadding(0, SystemUtils.dipToPixel(this, 4), 0, 0);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setBackgroundResource(R.drawable.track_map_green);
			tv.setText(R.string.visit);
			mMap.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng))
				.icon(BitmapDescriptorFactory.fromView(tv))
				);
		}
		
	}

	/**
	 * Refits the camera to whichever points are non-zero, with a 50dp margin. If both are zero,
	 * the camera is left where it is.
	 */
	@Override
	public void onMapLoaded() {
		double clientlng = getIntent().getDoubleExtra("clientlng", 0.0);
		double clientlat = getIntent().getDoubleExtra("clientlat", 0.0);
		double visitlng = getIntent().getDoubleExtra("visitlng", 0.0);
		double visitlat = getIntent().getDoubleExtra("visitlat", 0.0);
		
		if ((clientlat == 0.0 || clientlng == 0.0) && (visitlat == 0.0 || visitlng == 0.0)) {
			return;
		}
		// When only one point is present, the bounds hold just that point.
		LatLngBounds.Builder b = LatLngBounds.builder();
		if (clientlat != 0.0 && clientlng != 0.0) {
			b.include(new LatLng(clientlat, clientlng));
		}
		if (visitlat != 0.0 && visitlng != 0.0) {
			b.include(new LatLng(visitlat, visitlng));
		}
		mMap.moveCamera(
				CameraUpdateFactory.newLatLngBounds(b.build(),
						SystemUtils.dipToPixel(this, 50)));
	}
}
