/*
 * Runs the attendance clock-in screen: it loads the day's clock-in settings and records from the
 * server, draws the allowed sites and the user's position on a map, and opens a dialog where a
 * clock-in is confirmed and submitted. GetRunner fetches a DakaInfo, and onGetDakaInfoSuccessed
 * stores it and redraws the map and buttons. Pressing a clock-in button opens the dialog.
 * updateTime re-runs every 500 ms, re-checking time and location against the matching Duty and
 * setting whether photos are required. Submitting goes through DakaRunner, and its result is
 * written back into the DakaInfo before the UI is refreshed.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoFillItemHandler;
import com.garbenor.waiqing.ui.a.extention.fillitem.PhotoViewProvider;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the screen and dialog buttons, its own Runnable for
 * the 500 ms clock tick, and its own dismiss listener for the clock-in dialog.
 */
public class DakaActivity extends FillPhotoActivity implements View.OnClickListener,Runnable,DialogInterface.OnDismissListener{

	private static final String TAG = "DakaActivity";
	
	/**
	 * Clock-in type codes; they are stored in mDakaType, sent to the server as "type", and select
	 * which DakaLocation, Duty, explanation and photo list apply. In two-times mode only Work and
	 * OffWork are used.
	 */
	public static final int DakaType_Work = 1;
	public static final int DakaType_OffWork = 2;
	public static final int DakaType_OffWorkMorning = 3;//晨间下班
	public static final int DakaType_WorkNoon = 4;
	
	/**
	 * Compared with DakaInfo.set.type to choose between the two-button layout and the four-button
	 * layout.
	 */
	public final static String CLOCKIN_TYPE_TWO_TIMES = "1"; //1:上下班
	public final static String CLOCKIN_TYPE_FOUR_TIMES = "2";//2:四次打卡（上午上,下,下午上下）
	
	/**
	 * Request code for the explanation editor launched from the dialog; onActivityResult acts only
	 * on this code with RESULT_OK.
	 */
	private final int RequestCode_Explain = 1000;
	
	@ViewInject(id = R.id.btnOffWork)
	View mBtnOffWork;
	@ViewInject(id = R.id.btnOffWorkNoon)
	View mBtnOffWorkNoon;
	@ViewInject(id = R.id.btnOffworkMorning)
	View mBtnOffworkMorning;
	@ViewInject(id = R.id.btnWork)
	View mBtnWork;
	@ViewInject(id = R.id.btnWorkMorning)
	View mBtnWorkMorning;
	@ViewInject(id = R.id.btnWorkNoon)
	View mBtnWorkNoon;
	@ViewInject(id = R.id.pbRefresh)
	View mProgressPrefresh;
	@ViewInject(id = R.id.tvOffWorkMorning)
	TextView mTextViewOffWorkMorning;
	@ViewInject(id = R.id.tvWorkMorning)
	TextView mTextViewWorkMorning;
	@ViewInject(id = R.id.tvWorkNoon)
	TextView mTextViewWorkNoon;
	@ViewInject(id = R.id.tvOffWorkNoon)
	TextView mTextViewOffWorkNoon;
	@ViewInject(id = R.id.tvTime)
	TextView mTextViewTime;
	@ViewInject(id = R.id.tvWork)
	TextView mTextViewWork;
	@ViewInject(id = R.id.tvOffWork)
	TextView mTextViewOffWork;
	@ViewInject(id = R.id.tvAddress)
	TextView mTextViewAddress;
	@ViewInject(id = R.id.viewBlank)
	View mViewBlank;
	@ViewInject(id = R.id.viewWrap)
	View mViewWrap;
	@ViewInject(id = R.id.ivRefresh)
	View mViewRefresh;
	
	/**
	 * Non-null only while the clock-in dialog is open; onDismiss clears it. Several methods use
	 * this null check to decide whether the dialog's views must be updated too.
	 */
	private Dialog mDialog;
	private ListView mDialogListView;
	private AMap mMap;
	private Marker mMyMarker;
	private Circle mMyCircle;
	
	/**
	 * Site overlays kept so they can be removed before a refresh redraws them; without this, each
	 * reload would stack duplicate circles and pins.
	 */
	private List<Circle> mSiteCircles = new ArrayList<Circle>();
	private List<Marker> mSiteMarkers = new ArrayList<Marker>();
	
	/**
	 * False until the first successful fix; the first fix zooms to 18, and later fixes keep
	 * whatever zoom the user chose.
	 */
	private boolean mHasSetZoom;
	/**
	 * Type of the clock-in being prepared; it is set when the dialog opens and read by the
	 * explanation, photo, watermark and status code. It is -1 after a click on an unknown view.
	 */
	private int mDakaType;
	private String mWorkExplain;
	private String mOffWorkExplain;
	private DakaInfo mDakaInfo;
	/**
	 * Separate photo selections per clock-in type, so switching buttons does not mix photos;
	 * updatePics copies the current photos into the list for mDakaType.
	 */
	private ArrayList<String> mWorkPics = new ArrayList<String>();
	private ArrayList<String> mOffWorkPics = new ArrayList<String>();
	private ArrayList<String> mWorkNoonPics = new ArrayList<String>();//午间上班
	private ArrayList<String> mOffWorkMorningPics = new ArrayList<String>();//中午下班
	
	/**
	 * Markers for completed clock-ins, destroyed and re-added whenever their slot is redrawn so
	 * each slot has at most one marker. mUpMarker and mDownMarker are used by both layouts.
	 */
	private Marker mUpMarker;
	private Marker mDownMarker;
	private Marker mUpOffMarker;//晨间下班
	private Marker mDownOnMarker;//午间上班
	
	/**
	 * True when the latest status check found the clock-in late, early, outside every site or at
	 * the wrong time. It makes photos mandatory when pic_is_must is 1, and after a successful
	 * submit it triggers the follow-up prompt.
	 */
	private boolean mNeedFillExplain;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIsXProgressFocusable(true);
		// Field from the superclass; setting it false here means the upload does not wait for a
		// location fix when none is available.
		mDelayUploadWhenLocationEmpty = false;
		
		FinalActivity.initInjectedView(this);
		
		addTextButtonInTitleRight(R.string.check_work_record);
		
		mBtnWork.setOnClickListener(this);
		mBtnOffWork.setOnClickListener(this);
		mBtnWorkMorning.setOnClickListener(this);
		mBtnWorkNoon.setOnClickListener(this);
		mBtnOffworkMorning.setOnClickListener(this);
		mBtnOffWorkNoon.setOnClickListener(this);
		mViewRefresh.setOnClickListener(this);
		
		// These stay disabled until onGetDakaInfoSuccessed enables them, so no clock-in can start
		// before the settings are loaded.
		mBtnWork.setEnabled(false);
		mBtnOffWork.setEnabled(false);
		
		
		// http event
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetDakaInfo, new GetRunner());
		// Each event code is bound to a runner that does the HTTP call; the outcome comes back
		// through onEventRunEnd.
		mEventManager.registerEventRunner(WQEventCode.HTTP_Daka, new DakaRunner());
		
		WUtils.checkGPS(this);
		// The map comes from the layout's SupportMapFragment; zoom buttons, rotation and tilt are
		// turned off.
		if(mMap == null){
			mMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setRotateGesturesEnabled(false);
			mMap.getUiSettings().setTiltGesturesEnabled(false);
		}
		
		// A location request starts on every create, so the address, marker and site check refresh
		// even when state is restored.
		requestGetLocation();
		// "data" is saved only while the dialog was open, so a non-null DakaInfo here means the
		// dialog must be rebuilt with its type, explanations and photo lists.
		if(savedInstanceState != null){
			mDakaInfo = (DakaInfo) savedInstanceState.getSerializable("data");
			if(mDakaInfo != null){
				mDakaType = savedInstanceState.getInt("daka_type");
				mWorkExplain = savedInstanceState.getString("work_explain");
				mOffWorkExplain = savedInstanceState.getString("offwork_explain");
				
				mWorkPics = savedInstanceState.getStringArrayList("work_pics");
				mOffWorkPics = savedInstanceState.getStringArrayList("offwork_pics");
				
				mWorkNoonPics = savedInstanceState.getStringArrayList("work_noon_pics");
				mOffWorkMorningPics = savedInstanceState.getStringArrayList("offwork_morning_pics");
				mOnWorkNoonExplain = savedInstanceState.getString("work_noon_explain");
				mOffWorkMorningExplain = savedInstanceState.getString("offwork_mornig_explain");
			}
		}
		// Without saved info the clock starts ticking and the settings are fetched. Otherwise the
		// saved info is shown directly and no network call is made.
		if(mDakaInfo == null){
			updateTime();
			pushEvent(WQEventCode.HTTP_GetDakaInfo);
		}else{
			onGetDakaInfoSuccessed(mDakaInfo);
			
			// Replays the click on the button for the saved type, so requestDaka reopens the
			// dialog with the restored explanation and photos.
			if(mDakaType == DakaType_Work)
				onClick(findViewById(R.id.btnWork));
			else if(mDakaType == DakaType_OffWork)
				onClick(findViewById(R.id.btnOffWork));
			else if(mDakaType == DakaType_OffWorkMorning)
			    onClick(findViewById(R.id.btnOffworkMorning));
			else if(mDakaType == DakaType_WorkNoon)
			    onClick(findViewById(R.id.btnWorkNoon));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the pending updateTime tick so the self-rescheduling clock does not run after the
		// activity is gone.
		removeCallbacks(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.daka;
		ba.mActivityLayoutId = R.layout.daka_activity;
	}
    
    
	@Override
    public ListAdapter onCreateAdapter() {
    	// Builds the shared SectionAdapter holding the photo fill item; it is later placed in the
    	// dialog's list, and requestDaka expects the photo item at section 0, item 0. The
    	// activity's own list gets the single-view DakaInfoAdapter.
    	mSectionAdapter = new SectionAdapter();
    	PhotoFillItemHandler itemHandler = new PhotoFillItemHandler();
    	itemHandler.addFillItem(
    			mDefaultPhotoFillId, 
    			getString(R.string.photo), 
    			this, 
    			mSectionAdapter,
    			false,
    			new PhotoViewProvider.UIParam()
    				.setPhotoTextPadding(SystemUtils.dipToPixel(this, 12), 
    						SystemUtils.dipToPixel(this, 12), 0, 0));
    	return new DakaInfoAdapter(this);
    }
    
    @Override
    public PhotoAdapter onCreatePhotoAdapter() {
    	PhotoAdapter pa = super.onCreatePhotoAdapter();
    	// At most four photos can be attached to one clock-in.
    	pa.setMaxCount(4);
    	pa.setAddPhotoResId(R.drawable.check_add_photo);
    	return pa;
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is written only while the dialog is open. Otherwise "data" is removed, so a
		// restore takes the fresh-load path in onCreate.
		if(mDialog != null){
			outState.putSerializable("data", mDakaInfo);
			outState.putInt("daka_type", mDakaType);
			outState.putString("work_explain", mWorkExplain);
			outState.putString("offwork_explain", mOffWorkExplain);
			
			outState.putStringArrayList("work_pics", mWorkPics);
			outState.putStringArrayList("offwork_pics", mOffWorkPics);
			
			
			 outState.putStringArrayList("work_noon_pics", mWorkNoonPics);
			 outState.putStringArrayList("offwork_morning_pics", mOffWorkMorningPics);
			 outState.putString("work_noon_explain", mOnWorkNoonExplain);
			 outState.putString("offwork_mornig_explain", mOffWorkMorningExplain);
		}else
			outState.remove("data");
	}
	@Override
	public void onPullDownToRefresh() {
		pushEvent(WQEventCode.HTTP_GetDakaInfo);
		// The pull indicator is closed on the next loop pass rather than when the reload finishes;
		// the reload result arrives separately in onEventRunEnd.
		post(new Runnable() {
			@Override
			public void run() {
				completeRefresh();
			}
		});
	}
	
	/**
	 * Builds a label from the morning/afternoon word plus the work/off-work word. For example,
	 * DakaType_OffWorkMorning gives the morning text followed by the off-work text. An unknown
	 * type gives an empty string.
	 */
	public static String getDakaTypeString(int dakaType){
		String ret = "";
		if(dakaType == DakaType_Work)
			ret= WUtils.getString(R.string.daka_time_morning)+WUtils.getString(R.string.daka_work_4);
		else if(dakaType == DakaType_OffWorkMorning)
			ret= WUtils.getString(R.string.daka_time_morning)+WUtils.getString(R.string.daka_off_work_4);
		else if(dakaType == DakaType_WorkNoon)
			ret= WUtils.getString(R.string.daka_time_afternoon)+WUtils.getString(R.string.daka_work_4);
		else if(dakaType == DakaType_OffWork)
			ret= WUtils.getString(R.string.daka_time_afternoon)+WUtils.getString(R.string.daka_off_work_4);
		
		return ret;
	}
	
	protected boolean prepareDaka(){
		boolean bRet = false;
		// Photo rule: with pic_is_must 2 a photo is always required; with 1 it is required only
		// when mNeedFillExplain is set; any other value never requires one. For example,
		// pic_is_must 1, no photos and a normal status lets submit() run.
		if(mDakaInfo.pic_is_must == 2 && getAllPhoto().size() == 0){
			mToastManager.show(R.string.daka_uploadpic);
		}else if(mDakaInfo.pic_is_must == 1 && getAllPhoto().size() == 0 && mNeedFillExplain){
			mToastManager.show(R.string.daka_uploadpic);
		}else{
			submit();
			bRet = true;
		}
		return bRet;
	}
	
	protected boolean ismustPhoto(){
		// Same rule as prepareDaka without the photo count. It only decides whether the photo
		// label in the dialog is drawn in the must-fill colour.
		return mDakaInfo.pic_is_must == 2 || (mDakaInfo.pic_is_must == 1 && mNeedFillExplain);
	}
	
	protected boolean canPhoto(){
		// True exactly when prepareDaka would submit. It enables or disables the dialog's OK
		// button.
		return  (mDakaInfo.pic_is_must == 2 && getAllPhoto().size() == 0) == false && 
				(mDakaInfo.pic_is_must == 1 && getAllPhoto().size() == 0 && mNeedFillExplain) == false;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// All six clock-in buttons open the dialog. btnOK, ivRefresh, ivClose and viewExplain
		// belong to the dialog, and ivRefresh exists on both the screen and the dialog.
		if(isDakaBtn(id)){
			requestDaka(id);
		}else if(id == R.id.btnOK){
			if(prepareDaka()){
				dismissDialog();
			}
		}else if(id == R.id.ivRefresh){
			// A visible spinner means a location request is already running, so repeated taps do
			// not start another one.
			if(mProgressPrefresh.getVisibility() != View.VISIBLE){
				mProgressPrefresh.setVisibility(View.VISIBLE);
				mTextViewAddress.setVisibility(View.INVISIBLE);
				
				if(mDialog != null){
					mDialog.findViewById(R.id.pbRefresh).setVisibility(View.VISIBLE);
					mDialog.findViewById(R.id.tvAddress).setVisibility(View.INVISIBLE);
				}
				requestGetLocation();
			}
		}else if(id == R.id.ivClose){
			dismissDialog();
		}else if(id == R.id.viewExplain){
			// Opens the text editor with the explanation for the current type; the result returns
			// under RequestCode_Explain.
			FindActivity.FindResult fr = new FindActivity.FindResult(getString(R.string.daka_fill_explain), 
					getExplain());
			EditActivity.launchForResult(this, getString(R.string.daka_fill_explain), fr, RequestCode_Explain);
		}
	}
	
	private boolean isDakaBtn(int id){
		return id == R.id.btnWork ||
				 id == R.id.btnOffWork ||
				 id == R.id.btnWorkMorning ||
				 id == R.id.btnWorkNoon ||
				 id == R.id.btnOffworkMorning ||
				 id == R.id.btnOffWorkNoon;
	}
	
	private void requestDaka(int viewId){
		if(mDakaInfo != null){
			// clockin 0 means the user does not need to clock in, so only a toast is shown. The
			// dialog opens only when checkCurrentLocationIsMock returns false.
			if(mDakaInfo.clockin == 0)
				mToastManager.show(R.string.daka_toast_not_need);
			else if (!checkCurrentLocationIsMock()){
				// The shared mSectionAdapter is detached from the previous dialog's list before
				// the new list takes it.
				if(mDialogListView != null){
					mDialogListView.setAdapter(null);
					mDialogListView = null;
				}
				if(mDialog != null){
					// The listener is removed before cancelling, so the old dialog's dismissal
					// does not run onDismiss on the new dialog.
					mDialog.setOnDismissListener(null);
					mDialog.cancel();
					mDialog = null;
				}
				
				// The type must be set before the dialog UI, updateTime and ismustPhoto run,
				// because all of them read mDakaType.
				int localType = getDakaTypeByViewId(viewId);
				mDakaType = localType;
				
				Dialog d = new Dialog(this, R.style.dialog);
				mDialog = d;
				d.setContentView(R.layout.daka_dialog);
				d.findViewById(R.id.btnOK).setOnClickListener(this);
				d.findViewById(R.id.ivRefresh).setOnClickListener(this);
				d.findViewById(R.id.ivClose).setOnClickListener(this);
				d.findViewById(R.id.viewExplain).setOnClickListener(this);
						
				TextView tv = (TextView) d.findViewById(R.id.tvExplain);
				// Loads this type's saved explanation and photos into the dialog.
				updateDialogUIByDakaType(tv, mDakaType);
				
				ListView lv = (ListView) d.findViewById(R.id.lvPhoto);
				lv.setDivider(null);
				mDialogListView = lv;
				
				d.setOnDismissListener(this);
				
				((TextView)d.findViewById(R.id.tvAddress)).setText(mTextViewAddress.getText());
				// The dialog's spinner is hidden only when an address is already known; otherwise
				// it waits for onGetLocationFinished.
				if(!TextUtils.isEmpty(mTextViewAddress.getText()))
					d.findViewById(R.id.pbRefresh).setVisibility(View.GONE);
				d.show();
				d.setCanceledOnTouchOutside(false);
				
				// Fills the dialog's time and status at once, which also sets mNeedFillExplain
				// before ismustPhoto and canPhoto read it below.
				updateTime();
				
				// Colours the photo label by whether a photo is required; this depends on the
				// photo item being the first item of the first section.
				InfoItemAdapter adapter = (InfoItemAdapter) mSectionAdapter.getAdapter(0);
				InfoItemAdapter.InfoItem imageFillItem = (InfoItemAdapter.InfoItem) adapter.getItem(0);
				imageFillItem.mNameColorResId = ismustPhoto() ? R.color.must_fit_light : com.garbenor.library.R.color.normal_black;
				mDialogListView.setAdapter(mSectionAdapter);

				// The OK button starts in the state canPhoto gives. updatePics updates it when
				// photos change, but the 500 ms tick does not.
				WUtils.setViewEnable(d.findViewById(R.id.btnOK), canPhoto());
			}
		}
	}
	
	private int getDakaTypeByViewId(int viewId){
		// Morning work and two-times work both map to Work, and afternoon off-work and two-times
		// off-work both map to OffWork. Any other id gives -1, which matches no case in the type
		// switches.
		int localType  = -1;
		switch (viewId) {
		case R.id.btnWorkMorning:
		case R.id.btnWork:
			localType = DakaType_Work;
			break;
		case R.id.btnOffworkMorning:
			localType = DakaType_OffWorkMorning;
			break;
		case R.id.btnWorkNoon:
			localType = DakaType_WorkNoon;
			break;
		case R.id.btnOffWorkNoon:
		case R.id.btnOffWork:
			localType = DakaType_OffWork;
			break;
		}
		return localType;
	}
	
	private void updateDialogUIByDakaType(TextView tv, int dakaType){
		// Switches on mDakaType. requestDaka calls it right after setting that field, so it equals
		// the dakaType argument.
		switch (mDakaType) {
		case DakaType_Work:
			tv.setText(mWorkExplain);
			replacePhotos(mWorkPics);
			break;
		case DakaType_OffWork:
			tv.setText(mOffWorkExplain);
			replacePhotos(mOffWorkPics);
			break;
		case DakaType_OffWorkMorning:
		    tv.setText(mOffWorkMorningExplain);
			replacePhotos(mOffWorkMorningPics);
		    break;
		case DakaType_WorkNoon:
		    tv.setText(mOnWorkNoonExplain);
			replacePhotos(mWorkNoonPics);
		    break;
		default:
			break;
		}
	}
	
	protected void requestGetLocation(){
		XLocationManager.requestGetLocation(this,-1L);
	}
	
	@Override
	protected HashMap<String, String> buildHttpValuesByFillProvider() {
		// Adds the clock-in type and the current explanation (possibly null) to the fields the
		// superclass builds. DakaRunner sends these, and onEventRunEnd reads "type", "lng" and
		// "lat" back from the same map.
		HashMap<String, String> mapValues = super.buildHttpValuesByFillProvider();
		mapValues.put("type", String.valueOf(mDakaType));
		mapValues.put("loc_explain",getExplain());
		return mapValues;
	}
	
	protected void dismissDialog(){
		if(mDialog != null){
			mDialog.dismiss();
		}
	}
	
	protected boolean isInSite(){
		return isInSite(true);
	}
	/**
	 * With no settings the result is false. If the type's Duty is missing or does not require
	 * location, the result is true. Otherwise it is true when the current fix lies within any
	 * site's range, or when no sites are defined. bNotify controls whether failures show a toast
	 * or dialog; the status check passes false to stay silent on every tick.
	 */
	protected boolean isInSite(boolean bNotify){
		boolean z;
		if(mDakaInfo == null){
			z = false;
		}else{
			Duty duty = null;
			switch (mDakaType) {
			case DakaType_Work:
				duty = mDakaInfo.set.onduty;
				break;
			case DakaType_OffWork:
				duty = mDakaInfo.set.offduty;
				break;
			case DakaType_OffWorkMorning:
				duty = mDakaInfo.set.onduty_off;
				break;
			case DakaType_WorkNoon:
				duty = mDakaInfo.set.offduty_on;
				break;
			}
			// duty is null when mDakaType is -1 or the server omitted that Duty, and then no
			// location check is made.
			if(duty != null && duty.is_loc){
				AMapLocation location = getCurrentLocation();
				if(location != null){
					double myLng = location.getLongitude();
					double myLat = location.getLatitude();
					
					// Example: a site with range 200 and a computed distance of 150.3 passes, so
					// the loop returns true at the first matching site.
					for(Site s : mDakaInfo.sites){
						float distance = WUtils.calculateLocationDistance(myLat, myLng, s.lat, s.lng);
						if(distance <= Float.valueOf(String.valueOf(s.range))){
							return true;
						}
					}
					// With sites but none in range, a Wi-Fi-off device gets the not-in-area
					// suggestion dialog and a Wi-Fi-on device gets a toast.
					if(mDakaInfo.sites.size() > 0){
						if(bNotify){
							if(!WUtils.isWifiEnabled(this))
								showNotInAreaDialog();
							else
								mToastManager.show(R.string.daka_location_range_error);
						}
						z = false;
					}else{
						z = true;
					}
				}else{
					if(bNotify)
						mToastManager.show(R.string.daka_no_location);
					z = false;
				}
			}else{
				z = true;
			}
		}
		return z;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// Opens the monthly record for the local user, passing the cached display name and the
		// current fixed system time in seconds.
		SystemUtils.launchActivity(this, CheckInRecordUserMonthRecordActivity.class, 
				CheckInRecordUserMonthRecordActivity.buildLaunchBundle(
						IMKernel.getLocalUser(), 
						VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser()),
						XApplication.getFixSystemTime() / 1000));
	}
	
	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		super.onPictureChoosed(filePath, displayName);
		// After a photo is added, the current set is copied into the active type's list.
		updatePics();
	}
	
	@Override
	protected void onLookPhotoActivityResult(Intent data) {
		super.onLookPhotoActivityResult(data);
		updatePics();
	}
	
	protected void updatePics(){
		// Copies the photo fill item's current photos into the list for mDakaType, replacing its
		// contents, and then refreshes the OK button's state. For an unknown type nothing is
		// stored.
		ArrayList<String> list = null;
		switch (mDakaType) {
		case DakaType_Work:
			list = mWorkPics;
			break;
		case DakaType_OffWork:
			list = mOffWorkPics;
			break;
		case DakaType_OffWorkMorning:
			list = mOffWorkMorningPics;
			break;
		case DakaType_WorkNoon:
			list = mWorkNoonPics;
			break;
		}
		if(list != null){
			list.clear();
			list.addAll(getAllPhoto());
		}
		// Only the open dialog has an OK button to refresh.
		if(mDialog != null){
			WUtils.setViewEnable(mDialog.findViewById(R.id.btnOK), canPhoto());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The edited text is stored for the current type and shown in the dialog if it is still
		// open.
		if(requestCode == RequestCode_Explain && resultCode == RESULT_OK){
			FindActivity.FindResult fr = (FindActivity.FindResult) data.getSerializableExtra("result");
			setExplain(fr.showString);
			if(mDialog != null){
				TextView tv = (TextView)mDialog.findViewById(R.id.tvExplain);
				tv.setText(fr.showString);
			}
		}
	}
	
	private void setExplain(String explain){
		// Writes to the explanation field of mDakaType; with an unknown type the text is dropped.
		switch (mDakaType) {
		case DakaType_Work:
			mWorkExplain = explain;
			break;
		case DakaType_OffWork:
			mOffWorkExplain = explain;
			break;
		case DakaType_OffWorkMorning:
			mOffWorkMorningExplain = explain;
			break;
		case DakaType_WorkNoon:
			mOnWorkNoonExplain = explain;
			break;
		}
	}
	
	/**
	 * Explanations for the two extra four-times slots; they are saved and restored alongside the
	 * two-times ones.
	 */
	private String mOnWorkNoonExplain; //午间补充说明
	private String mOffWorkMorningExplain;//早起补充说明
	
	/**
	 * Returns null when nothing was entered or the type is unknown.
	 */
	private String getExplain(){
		String explain = null;
		switch (mDakaType) {
		case DakaType_Work:
			explain = mWorkExplain;
			break;
		case DakaType_OffWork:
			explain = mOffWorkExplain;
			break;
		case DakaType_OffWorkMorning:
			explain = mOffWorkMorningExplain;
			break;
		case DakaType_WorkNoon:
			explain = mOnWorkNoonExplain;
			break;
		}
		return explain;
	}
	
	@Override
	public String getWaterMaskType() {
		String ret = null;
		// Returns the watermark label for the current clock-in: in two-times mode Work gets the
		// work label and any other type gets the off-work label; in four-times mode it is
		// morning/afternoon plus work/off-work; for any other set.type it is null.
		if(CLOCKIN_TYPE_TWO_TIMES.equals(mDakaInfo.set.type)){
			ret = mDakaType == DakaType_Work ?  getString(R.string.daka_work) : getString(R.string.daka_off_work);
		}
		else if(CLOCKIN_TYPE_FOUR_TIMES.equals(mDakaInfo.set.type)){
			ret = null;
			String work = getString(R.string.daka_work_4);
			String offWork = getString(R.string.daka_off_work_4);
			String morning = getString(R.string.daka_time_morning);
			String afternoon = getString(R.string.daka_time_afternoon);

			switch (mDakaType) {
			case DakaType_Work:
				ret = morning+work;
				break;
			case DakaType_WorkNoon:
				ret = afternoon+work;
				break;
			case DakaType_OffWorkMorning:
				ret = morning+offWork;
				break;
			case DakaType_OffWork:
				ret = afternoon+offWork;
				break;
			}
		}
		return ret;
	}
	@Override
	public boolean isModify() {
		return false;
	}
	
	@Override
	protected void pushAddEvent() {
		// Submission sends the clock-in request with the map from buildHttpValuesByFillProvider.
		pushEvent(WQEventCode.HTTP_Daka,buildHttpValuesByFillProvider());
	}
	@Override
	protected void pushModifyEvent() {}
	
	
	protected void updateUI(){
		DakaInfo di = mDakaInfo;
		updateTime();
		// clockin 0 shows the two-button layout without changing its button states. Set types "2"
		// and "1" choose the layouts, and an unrecognised type leaves both layouts as they are.
		// The user's marker is redrawn last.
		if(di.clockin == 0){//不需要打卡，显示二次打卡UI
			findViewById(R.id.btnsTwo).setVisibility(View.VISIBLE);
			findViewById(R.id.btnsFour).setVisibility(View.GONE);
		}else if(CLOCKIN_TYPE_FOUR_TIMES.equals(di.set.type)){//顯示四次打卡
			findViewById(R.id.btnsTwo).setVisibility(View.GONE);
			findViewById(R.id.btnsFour).setVisibility(View.VISIBLE);
			updateUI_type_two(di);
		}else if(CLOCKIN_TYPE_TWO_TIMES.equals(di.set.type)){//顯示兩次打卡
			findViewById(R.id.btnsTwo).setVisibility(View.VISIBLE);
			findViewById(R.id.btnsFour).setVisibility(View.GONE);
			updateUI_type_one(di);
		}
		// Redraws the marker from the last known fix, so it stays current after the info reloads.
		if(getCurrentLocation() != null)
			addMyMarker(getCurrentLocation());
		
	}

	//一次上下班打卡
	private void updateUI_type_one(DakaInfo di) {
		// time 0 means that slot has no clock-in yet and its button stays enabled. Otherwise the
		// button is disabled, the text shows the hour and minute of the clock-in, and a marker is
		// placed at its coordinates.
		if(di.up.time == 0){//未打卡
			mBtnWork.setEnabled(true);
			mTextViewWork.setText(R.string.daka_work);
		}else{//已打卡
			mBtnWork.setEnabled(false);
			mTextViewWork.setText(DateFormatUtils.format(di.up.time, DateFormatUtils.getHm())
					+ " " + getString(R.string.daka));
			// The previous marker is removed first, so repeated updateUI calls keep one marker per
			// slot.
			if(mUpMarker != null){
				mUpMarker.destroy();
				mUpMarker = null;
			}
			mUpMarker = mMap.addMarker(new MarkerOptions()
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.check_map_in))
	        .position(new LatLng(di.up.lat, di.up.lng)));
		}
		if(di.down.time == 0){
			mBtnOffWork.setEnabled(true);
			mTextViewOffWork.setText(R.string.daka_off_work);
		}else{
			mBtnOffWork.setEnabled(false);
			mTextViewOffWork.setText(DateFormatUtils.format(di.down.time, DateFormatUtils.getHm())
					+ " " + getString(R.string.daka));
			if(mDownMarker != null){
				mDownMarker.destroy();
				mDownMarker = null;
			}
			mDownMarker = mMap.addMarker(new MarkerOptions()
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.check_map_out))
	        .position(new LatLng(di.down.lat, di.down.lng)));
		}
	}

	//四次上下班打卡
	private void updateUI_type_two(DakaInfo di) {
		// Same pattern as the two-times layout for the four slots up, up_off, down_on and down,
		// each with its own numbered map icon.
		if(di.up.time == 0){//未打卡
			mBtnWorkMorning.setEnabled(true);
			final String txt = getString(R.string.daka_time_morning)
					+ getString(R.string.daka_work_4);
			mTextViewWorkMorning.setText(txt);
		}else{//已打卡
			mBtnWorkMorning.setEnabled(false);
			mTextViewWorkMorning.setText(DateFormatUtils.format(di.up.time, DateFormatUtils.getHm())
					+ " " + getString(R.string.daka));
			if(mUpMarker != null){
				mUpMarker.destroy();
				mUpMarker = null;
			}
			mUpMarker = mMap.addMarker(new MarkerOptions()
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.check_map_4t_1))
	        .position(new LatLng(di.up.lat, di.up.lng)));
		}
		
		if(di.up_off.time == 0){
			mBtnOffworkMorning.setEnabled(true);
			final String txt = getString(R.string.daka_time_morning)
					+ getString(R.string.daka_off_work_4);
			mTextViewOffWorkMorning.setText(txt);
		}else{
			mBtnOffworkMorning.setEnabled(false);
			mTextViewOffWorkMorning.setText(DateFormatUtils.format(di.up_off.time, DateFormatUtils.getHm())
					+ " " + getString(R.string.daka));
			if(mUpOffMarker != null){
				mUpOffMarker.destroy();
				mUpOffMarker = null;
			}
			mUpOffMarker = mMap.addMarker(new MarkerOptions()
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.check_map_4t_2))
	        .position(new LatLng(di.up_off.lat, di.up_off.lng)));
		}

		if(di.down_on.time == 0){//未打卡
			mBtnWorkNoon.setEnabled(true);
			final String txt = getString(R.string.daka_time_afternoon)
					+ getString(R.string.daka_work_4);
			mTextViewWorkNoon.setText(txt);
		}else{
			mBtnWorkNoon.setEnabled(false);
			mTextViewWorkNoon.setText(DateFormatUtils.format(di.down_on.time, DateFormatUtils.getHm())
					+ " " + getString(R.string.daka));
			if(mDownOnMarker != null){
				mDownOnMarker.destroy();
				mDownOnMarker = null;
			}
			mDownOnMarker = mMap.addMarker(new MarkerOptions()
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.check_map_4t_3))
	        .position(new LatLng(di.down_on.lat, di.down_on.lng)));
		}
		if(di.down.time == 0){
			mBtnOffWorkNoon.setEnabled(true);
			final String txt = getString(R.string.daka_time_afternoon)
					+ getString(R.string.daka_off_work_4);
			mTextViewOffWorkNoon.setText(txt);
		}else{
			mBtnOffWorkNoon.setEnabled(false);
			mTextViewOffWorkNoon.setText(DateFormatUtils.format(di.down.time, DateFormatUtils.getHm())
					+ " " + getString(R.string.daka));
			// mDownMarker is used by both layouts' final slot, so either layout removes the
			// other's marker before redrawing.
			if(mDownMarker != null){
				mDownMarker.destroy();
				mDownMarker = null;
			}
			mDownMarker = mMap.addMarker(new MarkerOptions()
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.check_map_4t_4))
	        .position(new LatLng(di.down.lat, di.down.lng)));
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// A failed fetch re-enables pull-to-refresh and shows the fail view; a successful one
		// hides both.
		if(code == WQEventCode.HTTP_GetDakaInfo){
			if(event.isSuccess()){
				onGetDakaInfoSuccessed(event.findReturnParam(DakaInfo.class));
			}else{
				enableRefresh();
				showFailView();
			}
		}else if(code == WQEventCode.HTTP_Daka){
			if(event.isSuccess()){
				setPhotoChanged(false);
				
				// A flagged clock-in still succeeds, and the user is then offered a jump to
				// today's record detail. The flag is cleared first so the prompt shows once.
				if(mNeedFillExplain){
					mNeedFillExplain = false;
					showYesNoDialog(R.string.daka_now_fill, R.string.ok
							, R.string.daka_dialog_range_error_msg, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_POSITIVE){
										CheckInRecordDetailActivity.launch(DakaActivity.this, 
												XApplication.getFixSystemTime() / 1000);
									}
								}
							});
				}
				// The type comes from the sent map, not from mDakaType, so the slot that was
				// submitted is updated even if the dialog changed since. The first Integer return
				// value is checkin_date from DakaRunner.
				HashMap<String, String> map = event.findParam(HashMap.class);
				int type = SystemUtils.safeParseInt(map.get("type"));
				updateDakaInfo(event.findReturnParam(Integer.class).intValue(),type,map);
				updateUI();
				
			}
		}
	}
	
	private void updateDakaInfo(int time,int type,HashMap<String, String> params){
		// Writes the server's check-in time and the sent coordinates into the matching
		// DakaLocation, so updateUI shows the slot as done without a refetch. An unknown type is
		// only logged.
		double lng = WUtils.safeParseDouble(params.get("lng"));
		double lat = WUtils.safeParseDouble(params.get("lat"));
		DakaLocation temp = null;
		switch (type) {
			case DakaType_Work:
				temp = mDakaInfo.up;
				break;
			case DakaType_OffWork:
				temp = mDakaInfo.down;
				break;
			case DakaType_OffWorkMorning:
				temp = mDakaInfo.up_off;
				break;
			case DakaType_WorkNoon:
				temp = mDakaInfo.down_on;
				break;
		}
		if(temp != null){
			temp.time = time;
			temp.lng = lng;
			temp.lat = lat;
		}else{
			WUtils.loge(TAG,"updateDakaInfo params type is unknown");
		}
	}
	protected void onGetDakaInfoSuccessed(DakaInfo di){
		// Enables both two-times buttons, stores the info, replaces every site circle and pin,
		// then rebuilds the buttons and markers.
		disableRefresh();
		hideFailView();
		mViewWrap.bringToFront();
		mViewBlank.setVisibility(View.GONE);
		mBtnWork.setEnabled(true);
		mBtnOffWork.setEnabled(true);
		mDakaInfo = di;
		
		// Old circles must go before the new ones are added, or a refresh would draw duplicates.
		for(Circle c : mSiteCircles) c.remove();
		mSiteCircles.clear();
		
		
		
		for(Site s : di.sites){
			CircleOptions circleOptions = new CircleOptions();
	        circleOptions.center(new LatLng(s.lat, s.lng))
	        .radius(s.range)
	        .fillColor(Color.argb(76, 107, 159, 70))
	        .strokeColor(Color.rgb(107, 159, 70))
	        .strokeWidth(2f);
	        mSiteCircles.add(mMap.addCircle(circleOptions));
		}
		
		// Site pins are cleared and redrawn the same way, one per site.
		for(Marker m : mSiteMarkers) m.destroy();
		mSiteMarkers.clear();
		for(Site s : di.sites){
			MarkerOptions options = new MarkerOptions()
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.check_map_pin))
	        .position(new LatLng(s.lat, s.lng));
			mSiteMarkers.add(mMap.addMarker(options));
		}
		updateUI();
	}
	
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		// For error id 11004 with Wi-Fi off, the not-in-area suggestion is shown instead of the
		// superclass's error handling.
		if(e.getErrorId() == 11004 
				&& !WUtils.isWifiEnabled(this)){
			showNotInAreaDialog();
		}else
			super.onHandleXHttpException(event, e);
	}
	
	protected void updateTime(){
		// Shows the current fixed system time with the weekday, and copies it to the dialog. While
		// the dialog is open it also recomputes the status and mNeedFillExplain, then schedules
		// itself again 500 ms later.
		long curTime = XApplication.getFixSystemTime();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(curTime);
		int day = c.get(Calendar.DAY_OF_WEEK);
		
		// DAY_OF_WEEK runs 1 (Sunday) to 7, so the weeks array is indexed from Sunday with day -
		// 1.
		String[] weeks = getResources().getStringArray(R.array.weeks);
		mTextViewTime.setText(DateFormatUtils.format(curTime/1000, DateFormatUtils.getHms())
				+ "  " + weeks[day - 1]);
		
		if(mDialog != null){
			TextView tv = (TextView)mDialog.findViewById(R.id.tvTime);
			tv.setText(mTextViewTime.getText());
			mDialog.findViewById(R.id.viewExplain).setVisibility(View.GONE);
			// The flag is reset each tick and only set again by updateStatusUI, so it always
			// reflects the latest time and location check.
			mNeedFillExplain = false;
			TextView tvTip = (TextView) mDialog.findViewById(R.id.tvTip);
			if(mDakaInfo.clockin == 1){ // 需要打卡
				switch (mDakaType) {
					case DakaType_Work:
						updateStatusUI(tvTip,mDakaInfo.set.onduty,true);
						break;
					case DakaType_OffWork:
						updateStatusUI(tvTip,mDakaInfo.set.offduty,false);
						break;
					case DakaType_OffWorkMorning://晨间下班
						updateStatusUI(tvTip,mDakaInfo.set.onduty_off,false);
						break;
					case DakaType_WorkNoon:
						updateStatusUI(tvTip,mDakaInfo.set.offduty_on,true);
						break;
				}
			}else{//无需打卡
				setNormalStatus(tvTip);
			}
		}
		
		// Removing before posting keeps a single pending tick, even when updateTime is also called
		// from requestDaka or updateUI.
		removeCallbacks(this);
		postDelayed(this, 500);
	}
	
	private void updateStatusUI(TextView tvStatus,Duty duty,boolean work){
		// Works in seconds since local midnight: Duty.time is the scheduled time in that unit, and
		// late_time and early_time are minutes. A -1 Duty.time skips the time check, leaving only
		// the site check. Any abnormal result sets mNeedFillExplain.
		Calendar cal = DateUtils.ThreadLocalCalendar.get();
		cal.setTimeInMillis(XApplication.getFixSystemTime());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int todaySecond = hour * 3600 + minute * 60 + cal.get(Calendar.SECOND);
		
		boolean bInSite;
		if(duty.is_loc){
			bInSite = isInSite(false);
		}else{
			bInSite = true;
		}
		
		// With no time rule, only the site check decides between the normal and the location-error
		// status.
		if(duty.time == -1){//duty.time == -1 表示不判断考勤时间，只判断是否在考勤区
			if(bInSite)
				setNormalStatus(tvStatus);
			else{
				tvStatus.setText(R.string.daka_status_loc_error);
				setAbnormalStatus(tvStatus);
				mNeedFillExplain = true;
			}
		}else if(work){
			// Example: a scheduled start of 32400 (9:00) and now 9:10:00 (33000) give dis 600.
			// With late_time 5 (300 s) that is a time error; with late_time 15 (900 s) it is only
			// late. dis of 0 or less is on time.
			int dis = todaySecond - duty.time;
			if(dis > mDakaInfo.late_time * 60l)//超过迟到时间,迟到不能超过late_time 分钟
			{
				if(bInSite)
					tvStatus.setText(R.string.daka_status_time_error);
				else
					tvStatus.setText(getString(R.string.daka_status_loc_error) + "、" + getString(R.string.daka_time_error));
				mNeedFillExplain = true;
				setAbnormalStatus(tvStatus);
			}else if(dis > 0){
				if(bInSite)
					tvStatus.setText(R.string.daka_late);
				else
					tvStatus.setText(getString(R.string.daka_status_loc_error) + "、" + getString(R.string.daka_late));
				setAbnormalStatus(tvStatus);
				mNeedFillExplain = true;
			}else{
				if(bInSite) setNormalStatus(tvStatus);
				else{
					tvStatus.setText(R.string.daka_status_loc_error);
					setAbnormalStatus(tvStatus);
					mNeedFillExplain = true;
				}
			}
		}else{
			// Example: a scheduled end of 64800 (18:00) and now 17:50:00 (64200) give dis 600.
			// With early_time 5 that is a time error; with early_time 15 it is leaving early.
			int dis = duty.time - todaySecond;
			if(dis > mDakaInfo.early_time * 60l)//超过早退时间,早退不能超过early_time 分钟
			{
				if(bInSite)
					tvStatus.setText(R.string.daka_status_time_error);
				else
					tvStatus.setText(getString(R.string.daka_status_loc_error) + "、" + getString(R.string.daka_time_error));
				mNeedFillExplain = true;
				setAbnormalStatus(tvStatus);
			}else if(dis > 0){
				if(bInSite)
					tvStatus.setText(R.string.daka_leave_early);
				else
					tvStatus.setText(getString(R.string.daka_status_loc_error) + "、" + getString(R.string.daka_leave_early));
				mNeedFillExplain = true;
				setAbnormalStatus(tvStatus);
			}else{
				if(bInSite) setNormalStatus(tvStatus);
				else{
					tvStatus.setText(R.string.daka_status_loc_error);
					setAbnormalStatus(tvStatus);
					mNeedFillExplain = true;
				}
			}
		}
		
		
	}
	
	public void setNormalStatus(TextView tv){
		// Resets text, colour and icon; setAbnormalStatus changes only colour and icon, so callers
		// set the abnormal text themselves.
		tv.setText(R.string.daka_status_normal);
		SystemUtils.setTextColorResId(tv, R.color.green);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_icon_normal, 0, 0, 0);
	}
	public void setAbnormalStatus(TextView tv){
		SystemUtils.setTextColorResId(tv, R.color.orange);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_icon_abnormal, 0, 0, 0);
	}
	
	protected String formatTime(long time){
		// Turns seconds into hours:minutes with the minute padded to two digits. For example, 3660
		// gives "1:01", 4500 gives "1:15" and 3600 gives "1:00". Hours are not wrapped at 24.
		long hour = time / 3600;
		long minute = (time / 60) % 60;
		String txt;
		if(minute > 9){
			txt = String.valueOf(hour) + ":" + String.valueOf(minute);
		}else if(minute > 0){
			txt = String.valueOf(hour) + ":0" + String.valueOf(minute);
		}else{
			txt = String.valueOf(hour) + ":" + "00";
		}
		return txt;
	}
	
	public void showNotInAreaDialog(){
		// Shows the suggestion dialog with a single OK button and no click handler.
		showYesNoDialog(R.string.ok, 0, R.string.daka_suggest, R.string.data_not_in_area, null);
	}
	
	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		super.onGetLocationFinished(location, bSuccess);
		
		// The spinners stop and the address views reappear whether or not the fix succeeded; only
		// a successful fix updates the address text, marker and camera.
		mProgressPrefresh.setVisibility(View.GONE);
		mTextViewAddress.setVisibility(View.VISIBLE);
		if(mDialog != null){
			mDialog.findViewById(R.id.tvAddress).setVisibility(View.VISIBLE);
			mDialog.findViewById(R.id.pbRefresh).setVisibility(View.GONE);
		}
		if(bSuccess){
			mTextViewAddress.setText(WUtils.getLocationDescCheckMock(location));
			if(mDialog != null){
				TextView tv = (TextView)mDialog.findViewById(R.id.tvAddress);
				tv.setText(mTextViewAddress.getText());
			}
			
			addMyMarker(location);
			
			// The camera centres on the fix at zoom 18 the first time, and later keeps the current
			// zoom so the user's zoom is not reset.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), 
					location.getLongitude()), mHasSetZoom ? mMap.getCameraPosition().zoom : 18));
			mHasSetZoom = true;
		}
	}
	
	protected void addMyMarker(AMapLocation location){
		// The marker and the accuracy circle are created on first use and moved in place
		// afterwards. The circle's radius is the fix's accuracy.
		if(mMyMarker == null){
			mMyMarker = mMap.addMarker(new MarkerOptions()
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.track_map_dot))
	        .anchor(0.5f, 0.5f)
	        .position(XLocationManager.toLatLng(location)));
		}else{
			mMyMarker.setPosition(XLocationManager.toLatLng(location));
		}
		if(mMyCircle == null){
			mMyCircle = mMap.addCircle(new CircleOptions()
			.center(XLocationManager.toLatLng(location))
			.radius(location.getAccuracy())
			.fillColor(Color.argb(76, 115, 194, 255))
	        .strokeColor(Color.rgb(32, 138, 220))
	        .strokeWidth(2f));
		}else{
			mMyCircle.setCenter(XLocationManager.toLatLng(location));
			mMyCircle.setRadius(location.getAccuracy());
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing the reference makes the other methods treat the dialog as closed, and stops
		// onSaveInstanceState from saving dialog state.
		mDialog = null;
	}
	
	@Override
	public void run() {
		// The 500 ms clock tick; updateTime schedules the next tick itself.
		updateTime();
	}

	
	/**
	 * The day's clock-in data as parsed from the timeparam response. clockin 0 means no clock-in
	 * is needed; pic_is_must 1 or 2 sets the photo rule; the four DakaLocations are the day's
	 * recorded clock-ins. The class is Serializable so it can be kept in the saved state.
	 */
	private static class DakaInfo implements Serializable{
		
		private static final long serialVersionUID = 1L;
		int clockin;
		long early_time;// 早退允许时间
		long late_time;// 迟到允许时间
		List<Site> sites = new ArrayList<Site>();
		DakaLocation up;
		DakaLocation up_off;
		DakaLocation down_on;
		DakaLocation down;
		Set set;
		int pic_is_must;
		
		public DakaInfo(JSONObject jo){
			JsonParseUtils.parse(jo, this);
			JsonParseUtils.parseArrays(jo, sites, "site", Site.class);
			// Nested objects are built only when their key is present, otherwise they stay null. A
			// parsing exception is only printed, and the objects after the failing one stay null.
			try {
				if(jo.has("up"))
					up = new DakaLocation(jo.getJSONObject("up"));
				if(jo.has("up_off"))
					up_off = new DakaLocation(jo.getJSONObject("up_off"));
				if(jo.has("down_on"))
					down_on = new DakaLocation(jo.getJSONObject("down_on"));
				if(jo.has("down"))
					down = new DakaLocation(jo.getJSONObject("down"));
				if(jo.has("set")){
					JSONObject jo_set = jo.getJSONObject("set");
					if(jo_set != null){
						set = new Set(jo_set);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Clock-in rules: type "1" or "2" picks the layout, and each Duty governs one slot, with
	 * onduty_off for the morning off-work and offduty_on for the afternoon work.
	 */
	private static class Set implements Serializable{

		private static final long serialVersionUID = 1L;
		String type; //打卡类型：1：上下班  2：四次打卡（上午上,下,下午上下）
		Duty onduty;
		Duty onduty_off;
		Duty offduty_on;
		Duty offduty;
		
		public Set(JSONObject jo) {
			JsonParseUtils.parse(jo, this);
			try{
				if(jo.has("onduty"))
					onduty = new Duty(jo.getJSONObject("onduty"));
				if(jo.has("onduty_off"))
					onduty_off = new Duty(jo.getJSONObject("onduty_off"));
				if(jo.has("offduty_on"))
					offduty_on = new Duty(jo.getJSONObject("offduty_on"));
				if(jo.has("offduty"))
					offduty = new Duty(jo.getJSONObject("offduty"));
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * time is the scheduled time in seconds since midnight, or -1 for no time check; is_loc
	 * requires the fix to be inside a site.
	 */
	private static class Duty implements Serializable{
		private static final long serialVersionUID = 1L;
		int time;
		boolean is_loc;

		public Duty(JSONObject jo) {
			JsonParseUtils.parse(jo, this);
		}

	}

	/**
	 * time 0 means the slot has no clock-in yet. Otherwise it is the check-in time passed to
	 * DateFormatUtils.format, and lat/lng are where the clock-in was made.
	 */
	private static class DakaLocation implements Serializable{
		private static final long serialVersionUID = 1L;
		long time;
		double lat;
		double lng;
		
		public DakaLocation(JSONObject jo) {
			JsonParseUtils.parse(jo, this);			
		}
	}
	
	/**
	 * A permitted clock-in area: its centre, with range used both as the map circle's radius and
	 * as the distance limit in isInSite.
	 */
	protected static class Site implements Serializable{
		private static final long serialVersionUID = 1L;
		double lat;
		double lng;
		long range;
		
		public Site(JSONObject jo) {
			JsonParseUtils.parse(jo, this);
		}
	}
	
	/**
	 * Fetches the day's settings and records and returns them to onEventRunEnd as a DakaInfo.
	 */
	private static class GetRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject jo = doPost(event, "/attendance/timeparam", null);
			event.addReturnParam(new DakaInfo(jo));
			event.setSuccess(true);
		}
	}
	
	/**
	 * Submits one clock-in built from the event's map of fields.
	 */
	private static class DakaRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			@SuppressWarnings("unchecked")
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			// Sends is_rang as "0" with every clock-in.
			params.put("is_rang", "0");
			JSONObject jo = doPost(event, "/attendance/clockin", params);
			// Return parameters are added in this order: checkin_date as an Integer, the status
			// string, and the full JSON. onEventRunEnd looks up the Integer.
			event.addReturnParam(jo.getInt("checkin_date"));
			event.addReturnParam(jo.getString("status"));
			event.addReturnParam(jo);
			event.setSuccess(true);
		}
	}
	
	/**
	 * Returns the same pre-inflated info view for every position, so the activity's list shows
	 * that view instead of building rows.
	 */
	private static class DakaInfoAdapter extends HideableAdapter{
		private View mConvertView;
		
		public DakaInfoAdapter(Context context) {
			mConvertView = SystemUtils.inflate(context, R.layout.daka_adapter_info);
			FinalActivity.initInjectedView(context, mConvertView);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
}
