/*
 * Shows a single location on the map, taken from the intent extras id, name, lat and lng, under a
 * title naming whose location it is.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.BaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.HListView;

public class LocationMessageActivity extends BaseMapActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((HListView)findViewById(R.id.hlv)).setVisibility(View.GONE);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		String id = getIntent().getStringExtra("id");
		// The title falls back in steps: "my location" for the local user, then the name extra,
		// then the cached vCard name for the id, and finally a generic location title.
		if(IMKernel.isLocalUser(id)){
			baseAttribute.mTitleText = getString(R.string.my_location);
		}else{
			String name = getIntent().getStringExtra("name");
			if(TextUtils.isEmpty(name)){
				name = VCardProvider.getInstance().getCacheName(id);
			}
			if(TextUtils.isEmpty(name)){
				baseAttribute.mTitleText = getString(com.garbenor.library.R.string.location);
			}else{
				baseAttribute.mTitleText = getString(R.string.location_msg_title, name);
			}
		}
		baseAttribute.mAddBackButton = true;
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lng = getIntent().getDoubleExtra("lng", 0);
		// A missing extra reads as 0, and both coordinates must be nonzero; for example, lat 0
		// with lng 116 leaves the camera unmoved and adds no marker.
		if(lat != 0 && lng != 0){
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18));
			// The marker icon is rendered from an ImageView through
			// BitmapDescriptorFactory.fromView.
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.track_client_red);
			mMap.addMarker(new MarkerOptions()
								.position(new LatLng(lat, lng))
								.icon(BitmapDescriptorFactory.fromView(iv)));
		}
	}
}
