/*
 * Base activity that shows an AMap SupportMapFragment in the activity_map layout and can
 * optionally locate the user. When mIsLocate is set, it requests a location in onCreate, and the
 * first onResume uses the last known location right away. A successful fix stores the location,
 * places or moves the optional marker and animates the camera there. Camera changes go to every
 * activity plugin that implements OnMapCameraChangePlugin. Clicks on bottom tab buttons reach
 * onTabButtonClicked.
 */
package com.garbenor.waiqing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XBaseActivity;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class BaseMapActivity extends XBaseActivity 
		implements XLocationManager.OnGetLocationListener,OnChildViewClickListener,AMap.OnCameraChangeListener{
	
	/**
	 * Plugins registered on the activity get every camera change through onCameraChange.
	 */
	public interface OnMapCameraChangePlugin{
		public void onMapCameraChange(CameraPosition cp);
	}
	
	/**
	 * onCreate reads this after super.onCreate, so a subclass must set it beforehand, for example
	 * in a field initializer.
	 */
	protected boolean mIsLocate = false;
	/**
	 * When false, location updates stop after the first successful fix.
	 */
	protected boolean mIsContinueLocate = false;
	/**
	 * The first camera move uses mDefaultZoom; later moves keep whatever zoom the map is showing.
	 */
	private boolean mHasSetZoom;
	protected float mDefaultZoom = 12f;
	protected AMap mMap;
	protected View mMapView;
	/**
	 * When false, the location is stored but no marker is drawn.
	 */
	protected boolean mAddMyLocationMarker;
	protected Marker mMyLocationMarker;
	protected AMapLocation mMyLocation;
	/**
	 * Makes setUpMapIfNeeded run only on the first onResume.
	 */
	protected boolean mHasResumeLocate;
	
	protected TabButtonAdapter mTabButtonAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabButtonAdapter = WUtils.initBottomTabUI(this);
		if(mTabButtonAdapter != null){
			mTabButtonAdapter.setOnChildViewClickListener(this);
		}
		initMap();
		if(mIsLocate){
			// Dismissed in onGetLocationFinished whether the fix succeeds or fails.
			showXProgressDialog(getString(R.string.locating));
			XLocationManager.requestGetLocation(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mIsLocate){
			XLocationManager.cancelCurrentLocationListener();
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_map;
	}
	
	protected void initMap(){
		if(mMap == null){
			// Requires a SupportMapFragment with id map in the layout set by onInitAttribute.
			SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			mMapView = fragment.getView();
			mMap = fragment.getMap();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!mHasResumeLocate){
			mHasResumeLocate = true;
			setUpMapIfNeeded();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	protected void setUpMapIfNeeded() {
		initMap();
		
		if(mIsLocate){
			// Shows the cached position straight away, before a fresh fix arrives through
			// onGetLocationFinished.
			AMapLocation location = XLocationManager.getLastKnownLocation();
			if(location != null){
				LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
				onSetMyLocation(location);
				onMoveCameraToMyLocation(latLng);
			}
		}
		mMap.setOnCameraChangeListener(this);
	}
	
	public AMap getMap(){
		return mMap;
	}
	
	public View getMapView(){
		return mMapView;
	}
	
	public AMapLocation getMyLocation(){
		return mMyLocation;
	}

	@Override
	public void onCameraChange(CameraPosition cp) {
		for(OnMapCameraChangePlugin plugin : getPlugins(OnMapCameraChangePlugin.class)){
			plugin.onMapCameraChange(cp);
		}
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cp) {
	}
	
	protected void onSetMyLocation(AMapLocation location){
		// A null location is ignored. The marker is created on first use and only moved after
		// that.
		if(location != null){
			mMyLocation = location;
			if(mAddMyLocationMarker){
				if(mMyLocationMarker == null){
					mMyLocationMarker = mMap.addMarker(new MarkerOptions()
					.position(XLocationManager.toLatLng(location))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_map_dot)));
				}else{
					mMyLocationMarker.setPosition(XLocationManager.toLatLng(location));
				}
			}
		}
	}

	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		dismissXProgressDialog();
		if(bSuccess){
			onSetMyLocation(location);
			onMoveCameraToMyLocation(XLocationManager.toLatLng(location));
			// One-shot mode: after the first success the listener is cancelled unless continuous
			// locating is on.
			if(!mIsContinueLocate){
				XLocationManager.cancelCurrentLocationListener();
			}
		}else{
			mToastManager.show(R.string.toast_locate_fail);
		}
	}
	
	protected void onMoveCameraToMyLocation(LatLng latLng){
		// The first call zooms to 12; after the user zooms to 15, a later fix recentres at 15.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mHasSetZoom ? mMap.getCameraPosition().zoom : mDefaultZoom));
		mHasSetZoom = true;
	}

	@Override
	public void onChildViewClicked(BaseAdapter parent, Object item, int id,View view) {
		// Only tab button items are forwarded; clicks on other child views are ignored.
		if(item != null && item instanceof TabButtonAdapter.TabButtonInfo){
			onTabButtonClicked((TabButtonAdapter.TabButtonInfo) item);
		}
	}
	
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo info){
		
	}
	
}
