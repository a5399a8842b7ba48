/*
 * Records device and app events as Unusual rows in XDB and gets them uploaded. Each row id joins a
 * millisecond timestamp and an error code. Logout rows are pushed straight to the
 * HTTP_UploadUnusual event, while other rows start UnusualUploadService, which drains the stored
 * rows. An airplane-mode observer is registered when locating starts and removed when the locate
 * service is destroyed, both guarded by one flag. User login and logout callbacks add the
 * software-start, phone-start and logout rows.
 */
package com.garbenor.waiqing.locate;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;

public class UnusualManager implements UserInitialListener,UserReleaseListener,LocateServiceListener{
	
	/**
	 * Codes reach the server as the error_code string built by UploadUnusualRunner.
	 */
	public static final int ErrorCode_OpenSoftware = 1;
	public static final int ErrorCode_ClosePhone = 2;
	public static final int ErrorCode_OpenPhone = 3;
	public static final int ErrorCode_OpenFly = 4;
	public static final int ErrorCode_CloseFly = 5;
	public static final int ErrorCode_Logout = 6;
	public static final int ErrorCode_Login = 7;	
	public static final int ErrorCode_Install = 8;	
	
	public static final int ErrorCode_Permission = 60;
	public static final int ErrorCode_CloseGPSAndNoNet = 61;
	public static final int ErrorCode_CloseGPSAndNet = 62;
	public static final int ErrorCode_OpenGPSAndNoNet = 63;
	public static final int ErrorCode_OpenGPSAndNet = 64;
	public static final int ErrorCode_NoNet = 65;
	public static final int ErrorCode_NetBad = 66;
	
	public static void startUnusualUploadService(){
		try{
			Intent it = new Intent(XApplication.getApplication(), UnusualUploadService.class);
			XApplication.getApplication().startService(it);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void stopUnusualUploadService(){
		Intent it = new Intent(XApplication.getApplication(), UnusualUploadService.class);
		XApplication.getApplication().stopService(it);
	}
	
	public static void addUnusual(int errorCode){
		// For phone start the time is the boot moment, wall clock minus time since boot: 1,000,000
		// ms now and 400,000 ms uptime give 600,000.
		long time = errorCode==ErrorCode_OpenPhone?(System.currentTimeMillis() - SystemClock.elapsedRealtime()):System.currentTimeMillis();
		addUnusual(errorCode, time);
	}
	
	public static void addUnusual(int errorCode,long time){
		// The id is time, dash, code, e.g. "600000-3"; UploadUnusualRunner splits it at the dash
		// to get the time back.
		Unusual u = new Unusual(String.valueOf(time)+"-"+errorCode, errorCode);
		XDB.getInstance().updateOrInsert(u, true);
		// The upload service has just been stopped on logout, so this row is sent directly as the
		// event parameter.
		if(errorCode == ErrorCode_Logout){
			AndroidEventManager.getInstance().pushEvent(WQEventCode.HTTP_UploadUnusual, u);
		}else{
			startUnusualUploadService();
		}
	}
	
	
	private boolean mObserverRegistered = false;
	/**
	 * The Handler binds callbacks to the looper of the thread that builds this manager; each
	 * change records the airplane state read at that moment.
	 */
	ContentObserver mContentObserver = new ContentObserver(new Handler()){
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if(SystemUtils.isAirplaneOn(XApplication.getApplication())){
				addUnusual(ErrorCode_OpenFly);
			}else{
				addUnusual(ErrorCode_CloseFly);
			}
		}
	};
	
	@Override
	public void onLocateServiceCreated(Service service) {
		
	}
	
	@Override
	public void onLocateStarted(Service service) {
		if(mObserverRegistered == false){
			mObserverRegistered = true;
			XApplication.getApplication().getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.AIRPLANE_MODE_ON), true, mContentObserver);
		}
	}
	
	@Override
	public void onLocateServiceDestroyed(Service service) {
		if(mObserverRegistered){
			mObserverRegistered = false;
			XApplication.getApplication().getContentResolver().unregisterContentObserver(mContentObserver);
		}
	}
	
	@Override
	public void onUserRelease(String userId) {
		stopUnusualUploadService();
		addUnusual(ErrorCode_Logout);
	}
	
	@Override
	public void onUserInitial(String userId, boolean bAlreadyLogined) {
		// Only a resumed session records starts; the start time is taken before the thread so it
		// reflects the callback, and the DB writes run off the calling thread.
		if(bAlreadyLogined){
			final long time = System.currentTimeMillis();
			new Thread(){
				public void run() {
					UnusualManager.addUnusual(ErrorCode_OpenSoftware,time);
					UnusualManager.addUnusual(ErrorCode_OpenPhone);
				}
			}.start();
		}
	}
}
