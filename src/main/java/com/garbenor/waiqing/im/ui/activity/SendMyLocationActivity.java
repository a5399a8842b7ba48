/*
 * Shows the user's position on a map with continuous locating turned on, and returns it to the
 * caller when Send is pressed. Each location update places a marker on the first fix and moves
 * that same marker on later fixes. On Send, the longitude, latitude and a text description go into
 * the result intent with RESULT_OK. Before any fix arrives the button does nothing, so a caller
 * started through launchForResult gets data only once a location exists.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_dichan.R;

public class SendMyLocationActivity extends BaseMapActivity{

	private Marker mMarker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both flags are assigned before super.onCreate so they already hold true while the base
		// class runs its setup.
		mIsLocate = true;
		mIsContinueLocate = true;
		super.onCreate(savedInstanceState);
		addTextButtonInTitleRight(R.string.send);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.my_location;
	}
	
	public static void launchForResult(Activity activity,int requestCode){
		Intent intent = new Intent(activity, SendMyLocationActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// Without a fix the press is ignored and the screen stays open; no result is set.
		if(mMyLocation != null){
			Intent data = new Intent();
			data.putExtra("lng", mMyLocation.getLongitude());
			data.putExtra("lat", mMyLocation.getLatitude());
			data.putExtra("location", XLocationManager.getLocationDesc(mMyLocation));
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onSetMyLocation(AMapLocation l) {
		super.onSetMyLocation(l);
		// One marker is created on the first update and reused after that, so this screen keeps a
		// single marker on the map.
		if(mMarker == null){
			mMarker = mMap.addMarker(new MarkerOptions().
					position(new LatLng(l.getLatitude(), l.getLongitude())).
					icon(BitmapDescriptorFactory.fromResource(R.drawable.track_client_red)));
		}else{
			mMarker.setPosition(new LatLng(l.getLatitude(), l.getLongitude()));
		}
	}
}
