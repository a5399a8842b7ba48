package com.garbenor.waiqing.locate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

/**
 * Timed locating: at each upload time of the LocateInfo that LocateManager holds it takes a fix
 * and uploads it (WQEventCode.HTTP_UploadLocation, UploadLocationRunner). Fixes are stored until
 * their upload succeeds, so those that failed go out with the next one. Stops itself when the
 * settings do not ask for locating.
 */
public class LocateService extends Service implements Runnable,EventManager.OnEventListener,
		XLocationManager.OnGetLocationListener{

	private static final long LOCATE_TIMEOUT = 30 * 1000;

	/**
	 * A fix to upload; the id is its upload time (server time, seconds).
	 */
	public static class LocationInfo extends IDObject{

		private static final long serialVersionUID = 1L;

		public double lng;
		public double lat;
		public String location;
		public String locationType;
		public float accuracy;
		public float bear;
		public long loc_time;
		public float speed;
		public double altitude;
		public boolean wifi_open;
		public boolean wifi_connect;
		public boolean gps_open;
		public boolean data_open;
		public int power;

		/**
		 * The fix and the device state of now (wifi, gps, mobile data, battery percent).
		 */
		public LocationInfo(String uptime, AMapLocation l, Context context) {
			super(uptime);
			lng = l.getLongitude();
			lat = l.getLatitude();
			location = XLocationManager.getLocationDesc(l);
			locationType = WUtils.getLocationTypeHttpParam(l);
			accuracy = l.getAccuracy();
			bear = l.getBearing();
			loc_time = l.getTime();
			speed = l.getSpeed();
			altitude = l.getAltitude();
			try{
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifi_open = wm != null && wm.isWifiEnabled();
			}catch(Exception e){
				wifi_open = false;
			}
			wifi_connect = SystemUtils.isWifi(context);
			gps_open = SystemUtils.isGPSEnable(context);
			data_open = SystemUtils.isNetworkAvailable(context) && !wifi_connect;
			power = readBatteryPercent(context);
		}

		private static int readBatteryPercent(Context context){
			try{
				Intent battery = context.getApplicationContext().registerReceiver(null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				if(battery != null){
					int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					if(level >= 0 && scale > 0){
						return level * 100 / scale;
					}
				}
			}catch(Exception e){
			}
			return 0;
		}
	}

	private LocateInfo	mLocateInfo;
	private long		mUploadTime;
	private boolean		mLocating;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_UploadLocation, this);
		LocateManager.getInstance().notifyLocateServiceCreated(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLocateInfo = LocateManager.getInstance().getLocateInfo();
		if(mLocateInfo == null || mLocateInfo.islocation != 1){
			stopSelf();
			return START_NOT_STICKY;
		}
		LocateManager.getInstance().notifyLocateStarted(this);
		uploadStored();
		scheduleNext();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		XApplication.getMainThreadHandler().removeCallbacks(this);
		AndroidEventManager.getInstance().removeEventListener(WQEventCode.HTTP_UploadLocation, this);
		LocateManager.getInstance().notifyLocateServiceDestroyed(this);
	}

	/**
	 * Waits for the next upload time of the settings (server clock).
	 */
	private void scheduleNext(){
		XApplication.getMainThreadHandler().removeCallbacks(this);
		if(mLocating){
			return;
		}
		final long now = XApplication.getFixSystemTime();
		mUploadTime = mLocateInfo.getNextUploadTime(now);
		if(mUploadTime > 0){
			XApplication.getMainThreadHandler().postDelayed(this, mUploadTime - now);
		}
	}

	@Override
	public void run() {
		mLocating = true;
		XLocationManager.requestGetLocation(this, LOCATE_TIMEOUT, true);
	}

	@Override
	public void onGetLocationFinished(AMapLocation l, boolean bSuccess) {
		mLocating = false;
		if(bSuccess && l != null){
			LocationInfo li = new LocationInfo(String.valueOf(mUploadTime / 1000), l, this);
			XDB.getInstance().updateOrInsert(li, true);
			AndroidEventManager.getInstance().pushEventCheckRunning(WQEventCode.HTTP_UploadLocation, li);
		}else{
			UnusualManager.addUnusual(getLocateFailCode());
		}
		scheduleNext();
	}

	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == WQEventCode.HTTP_UploadLocation){
			LocationInfo li = event.findParam(LocationInfo.class);
			if(li == null){
				return;
			}
			if(event.isSuccess()){
				XDB.getInstance().delete(li.getId(), LocationInfo.class, true);
			}else{
				UnusualManager.addUnusual(SystemUtils.isNetworkAvailable(this) ?
						UnusualManager.ErrorCode_NetBad : UnusualManager.ErrorCode_NoNet);
			}
		}
	}

	/**
	 * Fixes of earlier upload times that did not reach the server yet.
	 */
	private void uploadStored(){
		List<LocationInfo> stored = XDB.getInstance().readAll(LocationInfo.class, true);
		for(LocationInfo li : stored){
			AndroidEventManager.getInstance().pushEventCheckRunning(WQEventCode.HTTP_UploadLocation, li);
		}
	}

	private int getLocateFailCode(){
		boolean gps = SystemUtils.isGPSEnable(this);
		boolean net = SystemUtils.isNetworkAvailable(this);
		if(gps){
			return net ? UnusualManager.ErrorCode_OpenGPSAndNet : UnusualManager.ErrorCode_OpenGPSAndNoNet;
		}
		return net ? UnusualManager.ErrorCode_CloseGPSAndNet : UnusualManager.ErrorCode_CloseGPSAndNoNet;
	}
}
