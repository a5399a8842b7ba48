/*
 * Drives the form for recording a lost visit to a client, with rows for client, store, client
 * location, lost-visit location, distance, remark and photos. The form starts blank, prefilled
 * from a passed Lostvisit, or restored from a draft. onCreate reads the intent extras before
 * calling super.onCreate. mDraft is assigned only in getPhotoDraft, so the checks on it after
 * super.onCreate rely on the base class having already called that method. Submitting merges the
 * registered row providers with patrol params and posts them to /patrol/addlost through AddRunner
 * or ModifyRunner, which differ in is_add. The draft button stores the form in the local database
 * instead. Each successful location fix refreshes the lost-visit location row and its distance
 * from the client's saved coordinates.
 */
package com.garbenor.waiqing.ui.store.lostvisit;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.amap.api.location.AMapLocation;
import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.a.extention.fillitem.LocationFillItemHandler;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LostvisitFillActivity extends FillPhotoActivity{

	/**
	 * These string resource ids also serve as keys for info rows, launch results and HTTP
	 * providers, so each must stay unique.
	 */
	private int mInfoItemNameId = R.string.customer;
	private int mInfoItemStoreId = R.string.store;
	private int mInfoItemClientLocationId = R.string.client_location;
	private int mInfoItemLosevisitLocationId = R.string.losevisit_location;
	private int mInfoItemLocationDifferenceId = R.string.losevisit_diffrience;
	private int mInfoItemRemarkId = R.string.remark;
	
	/**
	 * True only when the passed Lostvisit already has a nonzero lost_time. Any other passed record
	 * merely prefills a new entry.
	 */
	private boolean mIsModify;
	/**
	 * The client's coordinates, used as the start point of the distance shown in the difference
	 * row. They stay 0 unless a Lostvisit is passed.
	 */
	private double mCliLat;
	private double mCliLng;
	private PatrolParams mPatrolParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate so that mIsModify and mPatrolParams are
		// already set when base-class setup runs.
		Lostvisit l = getModifyPhoto();
		mPatrolParams = (PatrolParams) getIntent().getSerializableExtra("patrol");
		
		if(l != null && l.lost_time != 0)
			mIsModify = true;
		
		super.onCreate(savedInstanceState);
		
		setIsXProgressFocusable(true);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_LostvisitAdd, new AddRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_LostvisitModify, new ModifyRunner());
		
		addInfoItemLaunchInfo(mInfoItemNameId, null);
		addInfoItemLaunchInfo(mInfoItemStoreId, null, true);
		addInfoItemLaunchInfo(mInfoItemClientLocationId, null,true);
		addInfoItemLaunchInfo(mInfoItemRemarkId, EditActivity.class,true);
		
		if(l != null){
			mReadDraft = false;
			mCliLat = l.cli_lat;
			mCliLng = l.cli_lng;
			// The record supplies location and photos only when no draft was loaded. The last
			// argument makes the location row editable only for a new entry.
			if(mDraft == null){
				mLocationDesc = l.lost_loc;
				mLocationLat = l.lost_lat;
				mLocationLng = l.lost_lng;
				replacePhotos(l.urls);
				InfoItemAdapter.updateInfoItem(mSectionAdapter, getString(mInfoItemLosevisitLocationId), mLocationDesc,!mIsModify);
			}
			initTabButton(true, mDraft != null);
			if(mIsModify){
				updateLostLocation();
				setInfoItemLaunchInfoResult(mInfoItemRemarkId, new FindActivity.FindResult(l.lost_remark, l.lost_remark));
			}
			setInfoItemLaunchInfoResult(mInfoItemNameId, new FindActivity.FindResult(l.cli_id, l.cli_name));
			setInfoItemLaunchInfoResult(mInfoItemStoreId, new FindActivity.FindResult(l.store_id, l.store_name));
			setInfoItemLaunchInfoResult(mInfoItemClientLocationId, new FindActivity.FindResult(l.cli_location, l.cli_location));
			// For a new entry restored from a draft, the location row refreshes only if the draft
			// supplied a description. The remark comes from the draft rather than the record.
			if(!isModify() && mDraft != null){
				if(!TextUtils.isEmpty(mLocationDesc)){
					updateLostLocation();
				}
				setInfoItemLaunchInfoResult(mInfoItemRemarkId, new FindActivity.FindResult(mDraft.lost_remark, mDraft.lost_remark));
			}
			requestLocateIfNeeded();
		}
		
		// Maps rows to request keys. The client location row has no provider, so its text never
		// goes into the submitted map.
		registerInfoItemIdToHttpConvertProvider(mInfoItemNameId, 
				new FillActivity.SimpleFillFindResultToHttpValueProvider("cli_id"));
		registerInfoItemIdToHttpConvertProvider(mInfoItemStoreId, 
				new FillActivity.SimpleFillFindResultToHttpValueProvider("store_id"));
		registerInfoItemIdToHttpConvertProvider(mInfoItemRemarkId, 
				new FillActivity.SimpleFillFindResultToHttpValueProvider("lost_remark"));
		setPhotoHttpName("lost_pics");
	}
	
	protected void updateLostLocation(){
		InfoItemAdapter.updateInfoItem(mSectionAdapter, getString(mInfoItemLosevisitLocationId), mLocationDesc);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, 
				mInfoItemLocationDifferenceId, WUtils.getLocationOffset(mCliLat, mCliLng, getCurrentLat(), getCurrentLng()));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.losevisit;
	}
	
	public static void launchForResult(Activity activity,Lostvisit lostvisit,PatrolParams patrolParams, int requestCode){
		launchForResult(activity, lostvisit, null, patrolParams, requestCode);
	}

	public static void launchForResult(Activity activity,Lostvisit lostvisit,LostvisitDraft draft, PatrolParams patrolParams, int requestCode){
		Intent intent = new Intent(activity, LostvisitFillActivity.class);
		if(lostvisit != null){
			intent.putExtra("data", lostvisit);
		}
		if(draft != null){
			intent.putExtra("draft", draft);
		}
		intent.putExtra("patrol", patrolParams);
		activity.startActivityForResult(intent, requestCode);
	}
	
	
	@Override
	public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();

		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		infoAdapter.addItem(mInfoItemNameId,"",false);
		// The store row appears only if the patrol allows it and the form is online. Without the
		// row, getStoreId has no selection to read.
		if(mPatrolParams == null || mPatrolParams.showStoreItem()){
			if(!mIsOfflineMode)
				infoAdapter.addItem(mInfoItemStoreId,"",false);
		}
		infoAdapter.addItem(mInfoItemClientLocationId,"",false);
		infoAdapter.setOnChildViewClickListener(this);
		mSectionAdapter.addSection(infoAdapter);
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));

		infoAdapter = new InfoItemAdapter();
		// The second section holds the lost-visit location row, a read-only distance row and a
		// clickable remark row.
		new LocationFillItemHandler().addFillItem(getString(mInfoItemLosevisitLocationId), infoAdapter,this);
		infoAdapter.addItem(mInfoItemLocationDifferenceId,"",false);
		infoAdapter.addItem(mInfoItemRemarkId);
		infoAdapter.setOnChildViewClickListener(this);
		mSectionAdapter.addSection(infoAdapter);
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		addPhotoAdapterSet(mSectionAdapter, false, true);
		
		return mSectionAdapter;
	}
	
	protected Lostvisit getModifyPhoto(){
		return (Lostvisit) getIntent().getSerializableExtra("data");
	}

	private LostvisitPlanDraft mDraft;
	@Override
	protected PhotoDraftProtocol getPhotoDraft() {
		// A patrol client id means the draft is loaded from the database under the patrol's draft
		// id. Otherwise it comes from the "draft" extra, which may be null.
		if(!TextUtils.isEmpty(mPatrolParams.patrol_cli_id))
			mDraft = XDB.getInstance().readById(mPatrolParams.getDraftId(), LostvisitPlanDraft.class, true);
		else
			mDraft = (com.garbenor.waiqing.ui.store.lostvisit.LostvisitDraft) getIntent().getSerializableExtra("draft");
		return mDraft;
	}

	@Override
	protected boolean onCheckDraftEnable() {
		// With a loaded draft, both this form's empty-check rule and the base rule must allow the
		// draft button.
		if(mDraft != null)
			return isCurrentCheckEmptyTabBtnEnable() && super.onCheckDraftEnable();
		else
			return isCurrentCheckEmptyTabBtnEnable();
	}
	
	public String getClientId() {
		return getFindResultId(mInfoItemNameId);
	}
	public String getClientName() {
		return getFindResultShowString(mInfoItemNameId);
	}

	public String getStoreId() {
		return getFindResultId(mInfoItemStoreId);
	}
	public String getStoreName() {
		return getFindResultShowString(mInfoItemStoreId);
	}

	/**
	 * The remark text is stored as the result's id; onCreate sets id and shown text to the same
	 * string.
	 */
	public String getRemark(){
		return getFindResultId(mInfoItemRemarkId);
	}
	
	@Override
	public void onGetLocationFinished(final AMapLocation location, boolean bSuccess) {
		super.onGetLocationFinished(location, bSuccess);
		if(bSuccess){
			updateLostLocation();
		}
	}
	
	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		return true;
	}

	@Override
	protected void onDraftTabButtonClicked() {
		LostvisitPlanDraft d = mDraft;
		// A standalone draft is keyed by the current time in whole seconds. For example,
		// 1234567890123 ms gives "1234567890".
		if(d == null){
			if(TextUtils.isEmpty(mPatrolParams.patrol_cli_id))
				d = new LostvisitDraft(String.valueOf(XApplication.getFixSystemTime() / 1000));
			else
				d = new LostvisitPlanDraft(mPatrolParams.getDraftId());
		}
		d.setAMapLocation(getCurrentLocation());
		d.cli_id = getClientId();
		d.cli_name = getClientName();
		FindActivity.FindResult r = getFindResult(mInfoItemClientLocationId);
		d.cli_location = r.showString;
		d.store_id = getStoreId();
		d.store_name = getStoreName();
		d.uid = IMKernel.getLocalUser();
		d.uname = VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser());
		d.cli_lat = mCliLat;
		d.cli_lng = mCliLng;
		d.lost_remark = getRemark();
		// Clearing first replaces the draft's photo list rather than appending to one saved
		// earlier.
		d.urls.clear();
		d.urls.addAll(getAllPhoto());
		PhotoDraftManager.savePhotos(d);
		// The draft is saved and announced before anything else. HTTP_SaveDraftLocation is pushed
		// only for a draft created on this click.
		XDB.getInstance().updateOrInsert(d,true);
		mEventManager.pushEvent(WQEventCode.Notify_AddDraft, d);
		if(mDraft == null){
			pushEventNoProgress(WQEventCode.HTTP_SaveDraftLocation, 13, d);
		}
		// The result is set without finishing, so the form stays open after saving a draft.
		setResult(RESULT_OK);
	}

	@Override
	protected void pushAddEvent() {
		pushEvent(WQEventCode.HTTP_LostvisitAdd, R.string.lostvisit_success,buildHttpValuesByFillProvider());
	}
	
	@Override
	protected void pushModifyEvent() {
		// Unlike an add, a modify finishes the screen on success and also passes the original
		// record to the event.
		pushEventSuccessFinish(WQEventCode.HTTP_LostvisitModify, R.string.photo_modify_success,
				buildHttpValuesByFillProvider(),getModifyPhoto());
	}

	@Override
	public boolean isModify() {
		return mIsModify;
	}

	@Override
	public String getWaterMaskType() {
		return getString(R.string.losevisit);
	}
	
	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		HashMap<String, String> mapValues = super.buildHttpValuesByFillProvider();
		WUtils.patrolParamsToHashMap(mPatrolParams, mapValues);
		// With no fresh fix, the location loaded from the record or draft is sent instead. A
		// double becomes text such as "0.0".
		if(getCurrentLocation() == null){
			mapValues.put("lat", ""+mLocationLat);
			mapValues.put("lng", ""+mLocationLng);
			mapValues.put("location", mLocationDesc);
		}
		// A store id of "0" is dropped from the request.
		if("0".equals(mapValues.get("store_id"))){
			mapValues.remove("store_id");
		}
		return mapValues;
	}
	
	/**
	 * Posts with is_add=1. It returns two params: the new pat_cli_id string, then the response
	 * JSON extended with the submitted remark, location and photos. new JSONArray throws if
	 * lost_pics is not JSON array text.
	 */
	private static class AddRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			HashMap<String, String> mapValues = event.findParam(HashMap.class);
			RequestParams params = new RequestParams(mapValues);
			params.add("is_add", "1");
			String url = "/patrol/addlost";
			JSONObject jo = doPost(event, url, params);
			event.addReturnParam(jo.getString("pat_cli_id"));
			jo.put("lost_remark", mapValues.get("lost_remark"));
			jo.put("lost_loc", mapValues.get("location"));
			jo.put("lost_lng", mapValues.get("lng"));
			jo.put("lost_lat", mapValues.get("lat"));
			jo.put("lost_pics", new JSONArray(mapValues.get("lost_pics")));
			event.addReturnParam(jo);
			event.setSuccess(true);
		}
		
	}
	
	/**
	 * Posts the same endpoint with is_add=0 and without is_again. It removes lost_time from the
	 * response and returns the response along with the submitted remark and photos.
	 */
	private static class ModifyRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			HashMap<String, String> map = event.findParam(HashMap.class);
			RequestParams params = new RequestParams(map);
			params.add("is_add", "0");
			params.remove("is_again");
			String url = "/patrol/addlost";
			JSONObject jo = doPost(event, url, params);
			jo.remove("lost_time");
			jo.put("lost_remark", map.get("lost_remark"));
			jo.put("lost_pics", new JSONArray(map.get("lost_pics")));
			event.addReturnParam(jo);
			event.setSuccess(true);
		}
		
	}

	@Override
	protected HashMap<String, String> buildOfflineHttpValues() {
		HashMap<String, String> values = super.buildOfflineHttpValues();
		// The offline record repeats time and location under the lost_ keys. Without a patrol
		// client id, pat_cli_id falls back to the current time in seconds.
		values.put("lost_time", values.get("time"));
		values.put("lost_loc", values.get("location"));
		String id = mPatrolParams.patrol_cli_id;
		if(TextUtils.isEmpty(id)){
			id = String.valueOf(XApplication.getFixSystemTime() / 1000);
		}
		values.put("is_add", "1");
		values.put("status", "3");
		values.put("cli_name", getClientName());
		values.put("pat_cli_id", id);
		values.put("lost_offset", WUtils.getLocationOffset(mCliLat, mCliLng, getCurrentLat(), getCurrentLng()));
		setResult(RESULT_OK);
		return values;
	}

	@Override
	public void onEventRunEnd(Event event) {
		// A successful add returns pat_cli_id to the caller, deletes the photo draft and shows a
		// non-cancelable dialog whose button closes the screen. Every event still reaches
		// super.onEventRunEnd.
		if(event.getEventCode() == WQEventCode.HTTP_LostvisitAdd && event.isSuccess()){
			Intent data = new Intent();
			data.putExtra("pat_cli_id", event.findReturnParam(String.class));
			setResult(RESULT_OK, data);
			deletePhotoDraft();
			Dialog d = showYesNoDialog(R.string.ok, 0, R.string.sumbit_success, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}});
			d.setCancelable(false);
		}
		
		super.onEventRunEnd(event);
	}
}
