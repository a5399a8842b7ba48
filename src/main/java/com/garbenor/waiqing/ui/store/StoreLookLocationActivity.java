/*
 * Shows a store's position on the map: the camera is centered on the given coordinates at zoom 15
 * and a text marker is placed there. launch passes longitude and latitude as extras, and
 * setUpMapIdNeeded reads them after the base map is set up.
 */
package com.garbenor.waiqing.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_dichan.R;

public class StoreLookLocationActivity extends BaseMapActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These base flags are set before super.onCreate, so they are already in place while the
		// base class creates itself.
		mIsLocate = true;
		mAddMyLocationMarker = true;
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.look_location;
	}

	public static void launch(Activity activity,double clientLng,double clientLat){
		Intent i = new Intent(activity, StoreLookLocationActivity.class);
		i.putExtra("clientlng", clientLng);
		i.putExtra("clientlat", clientLat);
		activity.startActivity(i);
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		
		// Missing extras default to 0. LatLng takes latitude first, which reverses the
		// longitude-then-latitude order used in launch.
		double clientlng = getIntent().getDoubleExtra("clientlng", 0);
		double clientlat = getIntent().getDoubleExtra("clientlat", 0);
		
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(clientlat, clientlng), 15.0F));
		
		// The marker icon is this styled TextView, rendered into a bitmap by
		// BitmapDescriptorFactory.fromView.
		TextView tv = new TextView(this);
		SystemUtils.setTextColorResId(tv, R.color.white);
		tv.setPadding(0, SystemUtils.dipToPixel(this, 4), 0, 0);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setBackgroundResource(R.drawable.track_map_times);
		tv.setText(R.string.customer);
		mMap.addMarker(new MarkerOptions().position(new LatLng(clientlat, clientlng))
				.icon(BitmapDescriptorFactory.fromView(tv)));
	}

	/**
	 * Left empty so a location fix does not pull the camera away from the store.
	 */
	@Override
	protected void onMoveCameraToMyLocation(LatLng latLng) {
		// 不需要移动地方
	}
	

}
