/*
 * Shows clients near the visible map area both as map markers and as a list, and reloads them from
 * the server when the camera settles or the search conditions change. Both triggers go through
 * requestGetClient, which posts HTTP_GetNearByClient with the visible region's corners and integer
 * zoom added to the converter's stored values. onEventRunEnd then rebuilds the list and every
 * marker from the reply. Selection is shared by the list adapter, mLastSelectMarker and
 * mMapIdToMarker, and setSelectClient keeps the three in step.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.activity.ConditionChangeable;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.function.FindConverter;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.locus.SubordinateLocusActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

public class ClientManageNearbyActivity extends BaseMapActivity
		implements AMap.OnMarkerClickListener,AdapterView.OnItemClickListener,View.OnClickListener,ConditionChangeable{

	private View mBtnLocate;
	/**
	 * When false, the next camera-settle callback skips the reload and sets this back to true.
	 * setSelectClient clears it just before its own camera move, so choosing a list row does not
	 * reload the list it came from.
	 */
	private boolean mNeedRefreshClient = true;
	private ListView mListView;
	private SubordinateLocusActivity.ClientAdapter mClientAdapter;
	/**
	 * Links a client id to its current marker so a selection can find the marker to re-icon.
	 * Entries are written for each client in a reply and when setSelectClient recreates a marker.
	 */
	private HashMap<String, Marker> mMapIdToMarker = new HashMap<String, Marker>();
	private Marker mLastSelectMarker;
	private ClientManageMapPopupPlugin mPopupPlugin;
	
	private FindConverter mFindConverter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mIsLocate = true;
		mDefaultZoom = 9;
		mAddMyLocationMarker = true;
		super.onCreate(savedInstanceState);
		
		// The converter is chosen by function id and intent action and holds the current search
		// conditions; onFindConditionChanged updates it and buildHttpValues copies its values into
		// each request.
		mFindConverter = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this))
			.createFindConverter(getIntent().getAction());
		mListView = (ListView) findViewById(R.id.lvClient);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mClientAdapter = new SubordinateLocusActivity.ClientAdapter(this, mListView);
		mListView.setAdapter(mClientAdapter);
		mBtnLocate = findViewById(R.id.btnLocate);
		mBtnLocate.setOnClickListener(this);
		
		// Seeds the location because requestGetClient sends nothing while mMyLocation is null.
		mMyLocation = XLocationManager.getLastKnownLocation();
		registerPlugin(mPopupPlugin = new ClientManageMapPopupPlugin());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.clientmanage_activity_nearby;
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		mMap.setOnMarkerClickListener(this);
		UiSettings uis = mMap.getUiSettings();
		uis.setZoomControlsEnabled(false);
		uis.setRotateGesturesEnabled(false);
		uis.setTiltGesturesEnabled(false);
	}
	
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// A settle after a list-driven pan only consumes the flag; any other settle reloads
		// clients for the new region.
		if(mNeedRefreshClient){
			requestGetClient();
		}else{
			mNeedRefreshClient = true;
		}
	}
	
	@Override
	public void onFindConditionChanged(List<FindActivity.FindResult> list, HashMap<String, FindActivity.FindResult> mapFindResult) {
		mFindConverter.findResultToHttpValues(mapFindResult);
		
		requestGetClient();
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Markers without a ClientManage object, such as the my-location marker, are ignored.
		// Returning true consumes the click in every case.
		Object object = marker.getObject();
		if(object != null && object instanceof ClientManage){
			ClientManage c = (ClientManage)object;
			// Marker clicks do not move the camera here, so the flag stays set and the next user
			// pan loads its region.
			setSelectClient(c,false);
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnLocate){
			if(mMyLocation != null){
				// Recentres on the user at the current zoom; with no known location the button
				// does nothing.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(XLocationManager.toLatLng(mMyLocation), mMap.getCameraPosition().zoom));
			}
		}
	}
	
	protected void requestGetClient(){
		if(mMyLocation != null){			
			pushEventNoProgress(WQEventCode.HTTP_GetNearByClient, buildHttpValues());
		}
	}
	
	/**
	 * Copies the converter's map so the region keys are not added to it. For example, bounds from
	 * (30.1, 120.2) to (30.4, 120.6) at zoom 9.7 give leftdown "30.1,120.2", righttop "30.4,120.6"
	 * and zoom "9".
	 */
	public HashMap<String,String> buildHttpValues(){
		VisibleRegion vr = this.mMap.getProjection().getVisibleRegion();
		HashMap<String, String> values = new HashMap<String, String>(mFindConverter.getHttpValues());
		values.put("leftdown", vr.latLngBounds.southwest.latitude+","+vr.latLngBounds.southwest.longitude);
		values.put("righttop", vr.latLngBounds.northeast.latitude+","+vr.latLngBounds.northeast.longitude);
		values.put("zoom", String.valueOf((int) mMap.getCameraPosition().zoom));
		return values;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof ClientManage){
			ClientManage c = (ClientManage)item;
			setSelectClient(c,true);
		}
	}
	
	/**
	 * bReCreate is true for list taps and false for marker taps. It assumes c has an entry in
	 * mMapIdToMarker.
	 */
	protected void setSelectClient(ClientManage c,boolean bReCreate){
		mClientAdapter.setSelectItem(c);
		// The adapter already holds the new selection here, so createClientMarkerView gives the
		// previous marker its normal icon.
		if(mLastSelectMarker != null){
			mLastSelectMarker.setIcon(BitmapDescriptorFactory.fromView(createClientMarkerView((ClientManage)mLastSelectMarker.getObject())));
		}
		mLastSelectMarker = mMapIdToMarker.get(c.getId());
		if(bReCreate){
			// The old marker is replaced by a new one that has the selected icon, and the map
			// entry is updated so later lookups find it.
			mLastSelectMarker.destroy();
			
			Marker m = mMap.addMarker(new MarkerOptions().position(new LatLng(c.lat,c.lng)).
					icon(BitmapDescriptorFactory.fromView(createClientMarkerView(c))));
			m.setObject(c);
			mMapIdToMarker.put(c.getId(), m);
			mLastSelectMarker = m;
			
			mNeedRefreshClient = false;
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(c.lat,c.lng), mMap.getCameraPosition().zoom));
		}else{
			mLastSelectMarker.setIcon(BitmapDescriptorFactory.fromView(createClientMarkerView(c)));
			// A marker tap scrolls the list to the matching row instead of moving the camera.
			mListView.setSelection(mClientAdapter.indexOf(c));
		}
		
		// The popup is anchored at whichever marker is now selected.
		ClientManageMapPopupPlugin.show(this, c, mLastSelectMarker);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.getEventCode() == WQEventCode.HTTP_GetNearByClient) {
			if(event.isSuccess()){
				List<ClientManage> list = event.findReturnParam(List.class);
				mClientAdapter.replaceAll(list);
				// clear removes every marker, including the my-location one, so the stale
				// references are nulled and the location marker is added again.
				mMap.clear();
				mMyLocationMarker = null;
				mLastSelectMarker = null;
				onSetMyLocation(mMyLocation);
				for(ClientManage c : list){
					Marker m = mMap.addMarker(new MarkerOptions().position(new LatLng(c.lat,c.lng)).
							icon(BitmapDescriptorFactory.fromView(createClientMarkerView(c))));
					m.setObject(c);
					mMapIdToMarker.put(c.getId(), m);
					
					// A selection that survives the reload is matched by equals and gets its
					// marker back. If it is no longer in the results, the popup is hidden below.
					if(c.equals(mClientAdapter.getSelectItem())){
						mLastSelectMarker = m;
					}
				}
				if(mLastSelectMarker == null){
					mPopupPlugin.hide();
				}
			}
		}
	}
	
	/**
	 * The icon depends only on whether c equals the adapter's selected item, so the same call
	 * restores or highlights a marker.
	 */
	protected View createClientMarkerView(ClientManage c){
		ImageView iv = new ImageView(this);
		iv.setImageResource(c.equals(mClientAdapter.getSelectItem())?R.drawable.track_map_client_p:R.drawable.track_map_client);
		return iv;
	}
}
