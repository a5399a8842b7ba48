/*
 * Runs a store arrival or departure sign form, where the "type" extra ("1" arrival, "2" leave)
 * picks the title, the rows, the request field names and whether photos and custom fields appear.
 * onCreate reads the client record and patrol params, starts a half-second clock for the time row
 * and requests a location whose result fills the distance-from-client row. Submitting pushes a
 * StoreSign event carrying the form values and the record. GetRunner posts them to /patrol/signin
 * and merges the reply into the values, and onEventRunEnd hands those values back as the "sign"
 * result. Offline saves build a similar result from local time and location.
 */
package com.garbenor.waiqing.ui.storevisit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.amap.api.location.AMapLocation;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.extention.fillitem.LocationFillItemHandler;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.storeplan.StorePlanFillActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity.Record;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class StoreSignActivity extends FillPhotoActivity implements Runnable{
	
	/**
	 * Arrival and departure codes; the same value comes in as the "type" extra and goes out as the
	 * "type" request field.
	 */
	public static final String TAG_SIGN_IN = "1";
	public static final String TAG_SIGN_OUT = "2";
	
	private StorePlanStaffDayActivity.Record mRecord;
	private String mSignType;
	private PatrolParams mExtParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate because onCreateAdapter and onInitAttribute
		// branch on mSignType, so it must already be set if the base setup calls them.
		Intent intent = getIntent();
		mSignType = intent.getStringExtra("type");
		mRecord = (Record) intent.getSerializableExtra("record");
		mExtParams = (PatrolParams) intent.getSerializableExtra("ext");
		super.onCreate(savedInstanceState);
		
		initTabButton(false, false);
		updateUI();
		
		setPhotoHttpName("pic");
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_StoreSign, new GetRunner());
		
		// The result arrives in onGetLocationFinished, which fills the distance row and reruns the
		// empty check.
		requestLocate();
	}

	private void updateUI() {
		
		updateTime();
		// mExtParams must be non-null here, while mRecord may be null and then leaves the client
		// rows blank.
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_sign_date, DateFormatUtils.formatBarsYMd(mExtParams.day_time));
		
		if(mRecord != null){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.customer, mRecord.cli_name);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store,mExtParams.store_name);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.client_location, mRecord.cli_location);
		}
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();
		
		InfoItemAdapter infoAdapter1 = new InfoItemAdapter();
		infoAdapter1.addDetailItem(R.string.customer);
		infoAdapter1.addDetailItem(R.string.client_location);
		mSectionAdapter.addSection(infoAdapter1);
		
		InfoItemAdapter infoAdapter2 = new InfoItemAdapter();
		infoAdapter2.setAutoAddTopBlack(true);
		infoAdapter2.setOnChildViewClickListener(this);
		infoAdapter2.addDetailItem(R.string.store_sign_date);
		// A type other than "1" or "2" gives a section with only the date row.
		if(TAG_SIGN_IN.equals(mSignType)){
			infoAdapter2.addDetailItem(R.string.store_arrival_time);
			new LocationFillItemHandler().addFillItem(R.string.store_arrival_loc, infoAdapter2, this);
			infoAdapter2.addDetailItem(R.string.store_arrival_diff);
		}else if(TAG_SIGN_OUT.equals(mSignType)){
			infoAdapter2.addDetailItem(R.string.store_leave_time);
			new LocationFillItemHandler().addFillItem(R.string.store_leave_loc, infoAdapter2, this);
			infoAdapter2.addDetailItem(R.string.store_leave_diff);
		}
		mSectionAdapter.addSection(infoAdapter2);
		
		// Custom fields and the photo section are added only for arrival, so a departure form
		// sends no pictures.
		if(TAG_SIGN_IN.equals(mSignType)){
			setCustomFieldsLoader(infoAdapter2);
			
			addPhotoAdapterSet(mSectionAdapter, false, true);
		}
		
		
		return mSectionAdapter;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		if(TAG_SIGN_IN.equals(mSignType)){
			ba.mTitleTextStringId = R.string.store_arrival_sign;
		}else if(TAG_SIGN_OUT.equals(mSignType)){
			ba.mTitleTextStringId = R.string.store_leave_sign;
		}
	}
	
	public static Bundle buildLaunchBudle(String type,Record record,PatrolParams ext){
		return buildLaunchBudle(type, record, ext, false);
	}
	
	/**
	 * The flag is stored as "jump" and read by handleJump after a successful online or offline
	 * save.
	 */
	public static Bundle buildLaunchBudle(String type,Record record,PatrolParams ext,boolean bJumpDetail){
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putSerializable("record", record);
		bundle.putSerializable("ext", ext);
		bundle.putBoolean("jump", bJumpDetail);
		return bundle;
	}
	
	@Override
	protected void requestSubmit() {
		// Nothing happens if the location is judged mock. An arrival whose day_time (in seconds,
		// hence the 1000L factor) is not today asks for confirmation first. Departures and
		// same-day arrivals submit at once.
		if(checkCurrentLocationIsMock() == false){
			if(TextUtils.equals(TAG_SIGN_IN, mSignType) && DateUtils.isToday(mExtParams.day_time * 1000L) == false){
				showYesNoDialog(R.string.store_sign_arrival_not_today, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							submit();
						}
					}
				});
			}else{
				submit();
			}
		}
	}
	
	@Override
	protected void pushAddEvent() {
		// GetRunner finds the values map and the record again by class, so both must be pushed as
		// event params.
		pushEvent(WQEventCode.HTTP_StoreSign, buildHttpValuesByFillProvider(), mRecord);
	}

	@Override
	protected void pushModifyEvent() {
	}

	@Override
	public boolean isModify() {
		return false;
	}
	
	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		// mRecord is dereferenced here, so an online submit needs a record even though updateUI
		// tolerates null.
		HashMap<String, String> values = super.buildHttpValuesByFillProvider();
		values.put("type", mSignType);
		values.put("cli_id", mRecord.cli_id);
		WUtils.patrolParamsToHashMap(mExtParams, values);
		return values;
	}
	
	protected void updateTime() {
		// The value is in milliseconds and is divided by 1000 because DateFormatUtils.format takes
		// seconds.
		long systemTime = XApplication.getFixSystemTime();
		if(TAG_SIGN_IN.equals(mSignType)){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_arrival_time, 
					DateFormatUtils.format(systemTime/1000, DateFormatUtils.dfBarsMdHms));
		}else if(TAG_SIGN_OUT.equals(mSignType)){
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.store_leave_time, 
					DateFormatUtils.format(systemTime/1000, DateFormatUtils.dfBarsMdHms));
		}
		// Removing any queued callback before posting keeps exactly one pending tick. run() calls
		// back into this method, so the time row refreshes every 500 ms.
		removeCallbacks(this);
		postDelayed(this, 500);
	}

	@Override
	public void run() {
		updateTime();
	}
	
	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		// The empty check passes in offline mode, or once a location has been obtained.
		return mIsOfflineMode || getCurrentLocation() != null; 
	}

	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		super.onGetLocationFinished(location, bSuccess);
		
		if(bSuccess){
			if(mRecord != null){
				// The offset is computed only with a record, because it is measured from the
				// record's cli_lat and cli_lng.
				String offset = getLocationOffset(location);
				int resId = TAG_SIGN_IN.equals(mSignType) ? R.string.store_arrival_diff : 
					R.string.store_leave_diff;
				InfoItemAdapter.updateInfoItem(mSectionAdapter, resId, offset);
			}
			checkInfoItemEmpty();
		}
	}

	public String getLocationOffset(AMapLocation location) {
		String offset = WUtils.getLocationOffset(mRecord.cli_lat, 
				mRecord.cli_lng, 
				location.getLatitude(), 
				location.getLongitude());
		return offset;
	}
	
	@Override
	public void onOfflineSaveSuccessDialogBtnClicked() {
		super.onOfflineSaveSuccessDialogBtnClicked();
		handleJump();
	}
	
	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> values = super.buildOfflineHttpValues();
		if(TAG_SIGN_IN.equals(mSignType)){
			// Times are stored in seconds. For example, a fixed system time of 1700000123456 ms
			// becomes "1700000123".
			values.put("arrive_shop_time", String.valueOf(XApplication.getFixSystemTime()/1000));
			String loc = getCurrentLocationDesc();
			// Without a location description, a localized placeholder string is stored instead.
			if(TextUtils.isEmpty(loc)){
				loc = getString(R.string.offline_no_location);
			}
			values.put("arrive_shop_loc", loc);
			AMapLocation location = getCurrentLocation();
			if(location != null){
				values.put("arrive_shop_offset", getLocationOffset(location));
			}
			
			// Only arrival copies the client coordinates and address into the offline values.
			values.put("cli_lat", String.valueOf(mRecord.cli_lat));
			values.put("cli_lng", String.valueOf(mRecord.cli_lng));
			values.put("cli_location", mRecord.cli_location);
		}else if(TAG_SIGN_OUT.equals(mSignType)){
			values.put("leave_shop_time", String.valueOf(XApplication.getFixSystemTime()/1000));
			
			String loc = getCurrentLocationDesc();
			if(TextUtils.isEmpty(loc)){
				loc = getString(R.string.offline_no_location);
			}
			values.put("leave_shop_loc", loc);
			
			AMapLocation location = getCurrentLocation();
			if(location != null){
				values.put("leave_shop_offset", getLocationOffset(location));
			}
		}
		
		// With no patrol client id, the current time in seconds serves as both pat_cli_id and id.
		// This mirrors the online reply, where id is copied from pat_cli_id.
		String id = mExtParams.patrol_cli_id;
		if(TextUtils.isEmpty(id)){
			id = String.valueOf(XApplication.getFixSystemTime()/1000);
		}
		values.put("pat_cli_id", id);
		values.put("cli_name", mRecord.cli_name);
		values.put("store_name", mExtParams.store_name);
		values.put("id", id);
		values.put("status", "2");
		
		// The offline values become the activity result, just as the server-merged values do after
		// an online submit.
		buildResultIntent(values);
		return values;
	}
	
	@Override
	public void onEventRunEnd(Event evt) {
		super.onEventRunEnd(evt);
		if(evt.getEventCode() == WQEventCode.HTTP_StoreSign){
			if(evt.isSuccess()){
				// Further event pushes are blocked once the sign succeeds, so the form cannot be
				// sent twice.
				setIsForbidPushEvent(true);
				final HashMap<String, String> values = evt.findReturnParam(HashMap.class);
				// The dialog cannot be cancelled, so the result intent, finish, draft deletion and
				// optional jump all happen only through its button.
				Dialog dialog = showYesNoDialog(R.string.ok, 0, R.string.sumbit_success, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						buildResultIntent(values);
						StoreSignActivity.this.finish();
						deleteDraft();
						handleJump();
					}
				});
				dialog.setCancelable(false);
			}
		}
	}
	
	protected void handleJump(){
		if(getIntent().getBooleanExtra("jump", false)){
			// The jump to the plan fill screen happens only when the "jump" flag is set and
			// data_type is 2.
			if(mExtParams.data_type == 2){
				SystemUtils.launchActivity(this, StorePlanFillActivity.class, 
						StorePlanFillActivity.buildLaunchBundle(new Bundle(), mExtParams.patrol_cli_id, IMKernel.getLocalUser(), mExtParams.day_time, 
								mRecord.cli_id,""+mExtParams.plan_type));
			}
		}
	}
	
	protected void buildResultIntent(HashMap<String, String> values) {
		Intent data = new Intent();
		data.putExtra("sign", values);
		setResult(RESULT_OK,data);
	}
	
	
	/**
	 * Runs the sign request for HTTP_StoreSign events and returns both the raw JSON reply and the
	 * enriched values map.
	 */
	private static class GetRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			HashMap<String, String> values = event.findParam(HashMap.class);
			RequestParams params = new RequestParams(values);
			Record record = event.findParam(Record.class);
			JSONObject jo = doPost(event, "/patrol/signin", params);
			// The server's pat_cli_id is copied into "id", matching the key layout of the offline
			// values.
			jo.put("id", jo.getString("pat_cli_id"));
			// last_lost_time is added only when the record carries a nonzero value.
			if(record.last_lost_time != 0){
				jo.put("last_lost_time", record.last_lost_time);
			}
			// The reply fields are merged into the same map that was posted, and onEventRunEnd
			// later finds this map by class.
			WUtils.safePutJsonObjectToMap(values, jo);
			event.addReturnParam(jo);
			event.addReturnParam(values);
			event.setSuccess(true);
		}
	}
}
