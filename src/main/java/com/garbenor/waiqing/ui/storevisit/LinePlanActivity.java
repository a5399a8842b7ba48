/*
 * Shows one staff member's planned store visits for a single day as markers on an AMap map, with
 * each marker's icon set by the visit status, and lets the user pick a store to see its details,
 * open the sign or fill screen, or request a route. onCreate reads the day and an optional
 * preselected id, registers GetRunner and calls refreshMapView, which pushes the staff-day
 * request. onEventRunEnd then rebuilds every marker, fits the camera to the stores, and applies
 * the preselection. mCurrentClient and mLastSelectMarker hold the current selection, which marker
 * clicks, map clicks and the panel buttons all read and change. A successful HTTP_StoreSign event
 * reloads the same day.
 */
package com.garbenor.waiqing.ui.storevisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.storeplan.StorePlanFillActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity.Record;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity.StaffDay;
import com.garbenor.waiqing.utils.ChooseYMDDateBar;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LinePlanActivity extends BaseMapActivity implements AMap.OnMarkerClickListener,
														View.OnClickListener,
														AMap.OnMapClickListener,
														ChooseYMDateBar.OnChooseDateListener{

	/**
	 * Request runner for HTTP_StorePlanStaffDay: parameter 0 is the day value, sent as text, and
	 * parameter 1 is the uid string. The JSON reply is returned as a StaffDay.
	 */
	public static class GetRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// toString is called directly, so a missing parameter 0 throws here before any request
			// is sent.
			String day_time = event.getParamAtIndex(0).toString();		//day_time	时间段，时间戳
			String uid = (String)event.getParamAtIndex(1);		//uid			员工ID
			
			RequestParams requestParams = new RequestParams();
			requestParams.add("day_time", day_time);
			requestParams.add("uid", uid);
			
			JSONObject jo = doPost(event,  "/patrol/planuser", requestParams);
			event.addReturnParam(new StaffDay(jo));
			event.setSuccess(true);
		}
	}
	
	protected ChooseYMDateBar mChooseDateBar;
	
	private Marker mMyLocationMarker;
	private TextView mTextClientName;
	private TextView mTextClientStatus;
	private TextView mTextClientLoc;
	private TextView mTextMark;
	private TextView mTextGoto;
	
	private LinearLayout mLayoutClient;
	
	private AMapLocation mMyLocation;
	/**
	 * When false, the next onCameraChangeFinish skips requestGetClient once and sets this back to
	 * true. Selection sets it to false, so the camera move caused by selecting does not start a
	 * reload.
	 */
	private boolean mNeedRefreshClient = true;
	
	/**
	 * Maps a record id to its marker. Entries are overwritten by id on each successful load and on
	 * re-created selections.
	 */
	private HashMap<String, Marker> mMapIdToMarker = new HashMap<String, Marker>();
	/**
	 * The marker currently drawn with the selected icon. It is given its normal icon again when
	 * the selection moves or the map is tapped.
	 */
	private Marker mLastSelectMarker;
	
	/**
	 * Millisecond timestamp of the shown day. It is 0 when the intent has no "time" extra, and in
	 * that case sign results do not trigger a reload.
	 */
	private long mDateDay;
	private Record mCurrentClient;
	private View mBtnLocate;
	
	/**
	 * True until the camera has been fitted to the current day's stores. It is reset to true on
	 * every date change.
	 */
	private boolean mNeed = true;
	
	/**
	 * Store id to select after the first successful load. It is cleared as soon as it is looked
	 * up, so later reloads do not select it again.
	 */
	private String mInitSelectId;
	
	/**
	 * Status codes compared against Record.status. Any other value gets no marker image and leaves
	 * the panel's status text as it was.
	 */
	private final String STATUS_NOT_FINISH = "1";
	private final String STATUS_FINISH = "2";
	private final String STATUS_LOST = "3";
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mActivityLayoutId = R.layout.storeplan_activity_lineplan;
	}
	
	public static void launch(Activity context,long dateDay){
		launch(context, dateDay, null);
	}
	
	/**
	 * selectId may be null; onEventRunEnd only acts on it when it is non-empty.
	 */
	public static void launch(Activity context,long dateDay,String selectId){
		Intent intent = new Intent(context, LinePlanActivity.class);
		intent.putExtra("time", dateDay);
		intent.putExtra("select_id", selectId);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mIsLocate = true;
		// Zoom 18 is also the zoom used in onEventRunEnd when the day has no placeable stores.
		mDefaultZoom = 18;
		super.onCreate(savedInstanceState);
		
		mDateDay = getIntent().getLongExtra("time", 0);
		mInitSelectId = getIntent().getStringExtra("select_id");
		
		mChooseDateBar = (new ChooseYMDDateBar()).setIsLimit(false).init(this)
				.create(mTabButtonAdapter, this)
				.setChooseTime(mDateDay);
		
		mBtnLocate = findViewById(R.id.btnLocate);
		mBtnLocate.setOnClickListener(this);
		
		mLayoutClient = (LinearLayout)findViewById(R.id.layout_client);
		mTextClientName = (TextView)findViewById(R.id.tv_client_name);
		mTextClientStatus = (TextView)findViewById(R.id.tv_client_status);
		mTextClientLoc = (TextView)findViewById(R.id.tv_client_loc);
		mTextMark = (TextView)findViewById(R.id.btn_mark);
		mTextGoto = (TextView)findViewById(R.id.btn_goto);
		
		mTextMark.setOnClickListener(this);
		mTextGoto.setOnClickListener(this);
		
		mMap.setOnMapClickListener(this);
		
		// The runner must be registered before refreshMapView below pushes this event code.
		mEventManager.registerEventRunner(WQEventCode.HTTP_StorePlanStaffDay, new GetRunner());
		// Listens for sign results so that a successful sign reloads the day's markers and
		// statuses.
		addAndManageEventListener(WQEventCode.HTTP_StoreSign);
		
		if(DateUtils.isToday(mDateDay)){
			String today = getString(R.string.today);
			mTextViewTitle.setText(today + getString(R.string.store_line_plan));
		}else{
			// The timestamp is divided by 1000 because format is given seconds here.
			mTextViewTitle.setText(DateFormatUtils.format(mDateDay / 1000, DateFormatUtils.getMd()) + getString(R.string.store_line_plan));
		}
		refreshMapView(mDateDay);
	}
	
	private void refreshMapView(long millis){
		// The day is converted by getDayZeroClockSecond before sending; the result is handled in
		// onEventRunEnd.
		pushEvent(WQEventCode.HTTP_StorePlanStaffDay, 
				WUtils.getDayZeroClockSecond(millis), 
				IMKernel.getLocalUser());
		mMyLocation = XLocationManager.getLastKnownLocation();
		// Hides the panel and drops the selection before reloading, so no old record or marker
		// stays referenced as selected.
		mLayoutClient.setVisibility(View.GONE);
		mLastSelectMarker = null;
		mCurrentClient = null;
		requestGetClient(millis);
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		// The marker listener is attached here, after super has set up mMap.
		mMap.setOnMarkerClickListener(this);
		mMap.getUiSettings().setZoomControlsEnabled(false);
	}
	
	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		super.onGetLocationFinished(location, bSuccess);
		// Only a successful fix replaces the cached location; after a failure the last known
		// location is kept.
		if(bSuccess){
			mMyLocation = location;
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == mBtnLocate){
			if(mMyLocation!=null){
				// Centres on the user's own location without changing the current zoom, then
				// redraws the position dot.
				mMap.moveCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(mMyLocation.getLatitude(),mMyLocation.getLongitude()),mMap.getCameraPosition().zoom));
				setMyLocationMarker();
			}
		}else if(v == mTextMark){
			if(mCurrentClient != null){
				// Finished and lost stores both open the fill screen with the same arguments.
				// Not-finished stores open the sign screen instead.
				if(STATUS_FINISH.equals(mCurrentClient.status)){
					SystemUtils.launchActivity(this,
							StorePlanFillActivity.class,
							StorePlanFillActivity.buildLaunchBundle(null, 
									mCurrentClient.getId(),
									IMKernel.getLocalUser(),
									mDateDay,
									mCurrentClient.cli_id,
									mCurrentClient.plan_type));
				}else if(STATUS_NOT_FINISH.equals(mCurrentClient.status)){
					SystemUtils.launchActivity(this,
							StoreSignActivity.class,
							StoreSignActivity.buildLaunchBudle("1", mCurrentClient, buildPatrolParams(), true));
				}else if(STATUS_LOST.equals(mCurrentClient.status)){
					SystemUtils.launchActivity(this,
							StorePlanFillActivity.class,
							StorePlanFillActivity.buildLaunchBundle(null,
									mCurrentClient.getId(),
									IMKernel.getLocalUser(),
									mDateDay,
									mCurrentClient.cli_id,
									mCurrentClient.plan_type));
				}
			}
		}else if(v == mTextGoto){
			if(mCurrentClient != null){
				// Requests a route from the cached own location to the store's coordinates,
				// labelled with its location text.
				WUtils.requestRoutePlanning(this, 
						mMyLocation,
						new LatLng(mCurrentClient.cli_lat, 
								mCurrentClient.cli_lng), 
						mCurrentClient.cli_location);
			}
		}
	}

	/**
	 * Does nothing in this class. It is called on every refresh and whenever the camera settles
	 * while mNeedRefreshClient is true.
	 */
	protected void requestGetClient(long millis){
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_StorePlanStaffDay){
			if(event.isSuccess()){
				StaffDay staffDay = event.findReturnParam(StaffDay.class);
				// Collects the finished, then not-finished, then lost records, keeping only those
				// with a non-empty location text. Records without one get no marker.
				List<Record> clients = new ArrayList<Record>();
				for(Record r : staffDay.finishList){
					if(!TextUtils.isEmpty(r.cli_location)){
						clients.add(r);
					}
				}
				
				for(Record r : staffDay.noFinishList){
					if(!TextUtils.isEmpty(r.cli_location)){
						clients.add(r);
					}
				}
				
				for(Record r : staffDay.lostList){
					if(!TextUtils.isEmpty(r.cli_location)){
						clients.add(r);
					}
				}
				
				// clear also removes the position dot, so the reference is nulled first; otherwise
				// setMyLocationMarker would destroy an already removed marker before adding a new
				// one.
				mMap.clear();
				mMyLocationMarker = null;
				setMyLocationMarker();
				for(Record c : clients){
					Marker m = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(c.cli_lat, c.cli_lng))
						.icon(BitmapDescriptorFactory.fromView(createClientMarkerView(c))));
					m.setObject(c);
					mMapIdToMarker.put(c.getId(), m);
					// If the selected record equals one of the reloaded records, the selection
					// pointer is moved to the new marker.
					if(c.equals(mCurrentClient)){
						mLastSelectMarker = m;
					}
				}
				// Fits the camera once per date to the user's position plus every store, with 50
				// dp padding. For example, with no stores the bounds hold only the user's point,
				// so the camera then animates to zoom 18 centred on the user.
				if(mNeed && mMyLocation != null){
					LatLngBounds.Builder b = LatLngBounds.builder();
					b.include(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()));
					for(Record record : clients){
						// A zero latitude or longitude is left out of the bounds, although the
						// marker for that record was still added above.
						if(record.cli_lat == 0 || record.cli_lng ==0){
							continue;
						}
						b.include(new LatLng(record.cli_lat, record.cli_lng));
					}
					
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), SystemUtils.dipToPixel(this, 50)));
					
					if(clients.size() == 0){
						LatLng ll = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, mDefaultZoom));
					}
					mNeed = false;
				}
				if(!TextUtils.isEmpty(mInitSelectId)){
					Marker m = mMapIdToMarker.get(mInitSelectId);
					mInitSelectId = null;
					if(m != null){
						Record r = (Record)m.getObject();
						setSelectClient(r, true);
					}
				}
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_StoreSign){
			if (event.isSuccess()) {
				// Reloads only when a day is known, and refreshMapView clears the current
				// selection.
				if(mDateDay != 0){
					refreshMapView(mDateDay);
				}
			}
		}
	}
	
	@Override
	protected void onMoveCameraToMyLocation(LatLng ll) {
	}
	
	/**
	 * mCurrentClient is set first, so the previously selected marker is redrawn with its normal
	 * icon unless it belongs to the same record. The id of c must already be in mMapIdToMarker,
	 * because the marker found for it is used without a null check.
	 */
	protected void setSelectClient(Record c,boolean bReCreate){
		mCurrentClient = c;
		
		if(mLastSelectMarker!=null){
			mLastSelectMarker.setIcon(BitmapDescriptorFactory
					.fromView(createClientMarkerView((Record)mLastSelectMarker.getObject())));
		}
		mLastSelectMarker = mMapIdToMarker.get(c.getId());
		
		// The re-create path replaces the marker with a new one for c. It also clears
		// mNeedRefreshClient so that the camera move that follows does not call requestGetClient.
		if(bReCreate){
			mLastSelectMarker.destroy();
			Marker m = mMap.addMarker(new MarkerOptions()
										.position(new LatLng(c.cli_lat, c.cli_lng))
										.icon(BitmapDescriptorFactory.fromView(createClientMarkerView(c))));
			m.setObject(c);
			mMapIdToMarker.put(c.getId(), m);
			mLastSelectMarker = m;
			
			mNeedRefreshClient = false;
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(c.cli_lat, c.cli_lng), mMap.getCameraPosition().zoom));
		
		}else{
			mLastSelectMarker.setIcon(BitmapDescriptorFactory
					.fromView(createClientMarkerView(c)));
		}
		
		mLayoutClient.setVisibility(View.VISIBLE);
		updateUI();
	}
	
	/**
	 * Does nothing without a cached location; otherwise it replaces any existing position dot with
	 * a new one.
	 */
	protected void setMyLocationMarker(){
		if(mMyLocation == null){
			return;
		}
		if(mMyLocationMarker != null){
			mMyLocationMarker.destroy();
		}
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.track_map_dot);
		mMyLocationMarker = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()))
								.icon(BitmapDescriptorFactory.fromView(iv)));
	}
	
	protected View createClientMarkerView(Record status){
		ImageView iv = new ImageView(this);
		// The selected (_s) images are used when the record's id equals the current selection. An
		// unrecognised status returns an ImageView with no image.
		if(mCurrentClient != null && status.getId().equals(mCurrentClient.getId())){
			if(STATUS_FINISH.equals(status.status)){
				iv.setImageResource(R.drawable.tour_map_finish_s);
			}else if(STATUS_NOT_FINISH.equals(status.status)){
				iv.setImageResource(R.drawable.tour_map_un_s);
			}else if(STATUS_LOST.equals(status.status)){
				iv.setImageResource(R.drawable.tour_map_miss_s);
			}
		}else{
			if(STATUS_FINISH.equals(status.status)){
				iv.setImageResource(R.drawable.tour_map_finish);
			}else if(STATUS_NOT_FINISH.equals(status.status)){
				iv.setImageResource(R.drawable.tour_map_un);
			}else if(STATUS_LOST.equals(status.status)){
				iv.setImageResource(R.drawable.tour_map_miss);
			}
		}
		return iv;
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		Object tag = marker.getObject();
		if(tag != null && tag instanceof Record){
			// Suppresses the reload on the next camera settle. Returning true reports the click to
			// AMap as handled.
			mNeedRefreshClient = false;
			
			Record status = (Record)tag;
			setSelectClient(status, false);
		}
		return true;
	}
	
	/**
	 * Sets the status text, its colour and the mark button's label, icon and padding for the
	 * selected record. Only the not-finished state shows the arrow icon.
	 */
	private void updateUI(){
		if(mCurrentClient != null){
			if(STATUS_FINISH.equals(mCurrentClient.status)){
				mTextClientStatus.setText(R.string.task_completed);
				mTextClientStatus.setTextColor(getResources().getColor(R.color.status_green));
				mTextMark.setText(R.string.store_mark_detail);
				mTextMark.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mTextMark.setPadding(0, 0, 0, 0);
			}else if(STATUS_NOT_FINISH.equals(mCurrentClient.status)){
				mTextClientStatus.setText(R.string.store_uncomplete);
				mTextClientStatus.setTextColor(getResources().getColor(R.color.orange));
				mTextMark.setText(R.string.store_sign);
				mTextMark.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.selector_btn_icon_arrow, 0);
				mTextMark.setCompoundDrawablePadding(SystemUtils.dipToPixel(this, 5));
				mTextMark.setPadding(SystemUtils.dipToPixel(this, 20), 0, SystemUtils.dipToPixel(this, 16), 0);
			}else if(STATUS_LOST.equals(mCurrentClient.status)){
				mTextClientStatus.setText(R.string.store_visit_fail);
				mTextClientStatus.setTextColor(getResources().getColor(R.color.status_blue));
				mTextMark.setText(R.string.store_mark_visit);
				mTextMark.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mTextMark.setPadding(0, 0, 0, 0);
			}
			mTextClientName.setText(mCurrentClient.cli_name);
			mTextClientLoc.setText(mCurrentClient.cli_location);
		}
	}
	
	@Override
	public void onCameraChange(CameraPosition position) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// A settle after a selection only resets the flag, so exactly one settle is skipped per
		// selection.
		if(mNeedRefreshClient){
			requestGetClient(mDateDay);
		}else{
			mNeedRefreshClient = true;
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// mCurrentClient is cleared before the icon is rebuilt, so the last marker falls back to
		// its normal image.
		mLayoutClient.setVisibility(View.GONE);
		mCurrentClient = null;
		if(mLastSelectMarker != null){
			mLastSelectMarker.setIcon(BitmapDescriptorFactory
					.fromView(createClientMarkerView((Record)mLastSelectMarker.getObject())));
		}
	}
	
	/**
	 * Requires a non-null mCurrentClient; onClick checks this before calling.
	 */
	protected PatrolParams buildPatrolParams(){
		return PatrolParams.createStorePlanParams(mCurrentClient.getId(),WUtils.getDayZeroClockSecond(mDateDay));
	}

	@Override
	public void onDateChanged(long time) {
		if(DateUtils.isToday(time)){
			String today = getString(R.string.today);
			mTextViewTitle.setText(today + getString(R.string.store_line_plan));
		}else{
			mTextViewTitle.setText(DateFormatUtils.format(time / 1000, DateFormatUtils.getMd()) + getString(R.string.store_line_plan));
		}
		// Setting mNeed makes the next load fit the camera to the new day's stores.
		mNeed = true;
		mDateDay = time;
		refreshMapView(mDateDay);
	}

}
