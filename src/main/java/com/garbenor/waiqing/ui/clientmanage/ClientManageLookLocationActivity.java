/*
 * Shows one client on the map. onCreate centres the camera at zoom 15 on the ClientManage passed
 * as "data", adds a marker drawn from a label view, and registers a ClientManageMapPopupPlugin.
 * Tapping the marker passes the client to that plugin, which shows its popup with a route button.
 * launch builds the intent this screen expects.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_dichan.R;

public class ClientManageLookLocationActivity extends BaseMapActivity implements AMap.OnMarkerClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the flag is already in place while the base class
		// initialises.
		mIsLocate = true;
		super.onCreate(savedInstanceState);
		
		// The "data" extra must be a ClientManage, as launch provides; without it cm is null and
		// reading cm.lng throws.
		ClientManage cm = (ClientManage)getIntent().getSerializableExtra("data");
        double clientlng = cm.lng;
        double clientlat = cm.lat;
        
        // LatLng takes latitude first, the opposite of the order the fields are read above.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(clientlat, clientlng),15));
        
        TextView tv = new TextView(this);
        SystemUtils.setTextColorResId(tv, R.color.white);
        tv.setPadding(0, SystemUtils.dipToPixel(this, 4), 0, 0);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setBackgroundResource(R.drawable.track_map_times);
        tv.setText(R.string.customer);
        // BitmapDescriptorFactory.fromView turns the label into a bitmap, so later changes to tv
        // do not reach the marker.
        Marker m = mMap.addMarker(new MarkerOptions().position(new LatLng(clientlat, clientlng))
        		.icon(BitmapDescriptorFactory.fromView(tv)));
        // Stores the client on the marker so onMarkerClick can get it back.
        m.setObject(cm);
        
        registerPlugin(new ClientManageMapPopupPlugin());
        
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.look_location;
	}
	
	public static void launch(Activity activity , ClientManage detail){
		Intent i = new Intent(activity,ClientManageLookLocationActivity.class);
		i.putExtra("data", detail);
		activity.startActivity(i);
	}
	
	/**
	 * Left empty so that arriving at the user's own location does not move the camera away from
	 * the client.
	 */
	@Override
	protected void onMoveCameraToMyLocation(LatLng ltLng) {

	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		
		mMap.setOnMarkerClickListener(this);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Object obj = marker.getObject();
		if(obj != null && obj instanceof ClientManage){
			ClientManage cm = (ClientManage)obj;
			ClientManageMapPopupPlugin.show(this, cm, marker);
		}
		// Returning false lets the map still run its default marker click handling after the popup
		// is shown.
		return false;
	}
	
}
