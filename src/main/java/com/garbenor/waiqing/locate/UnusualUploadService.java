/*
 * Background service that keeps requesting HTTP_UploadUnusual until the runner reports nothing
 * left to send. Each start command triggers an upload, and the event result decides whether to
 * stop, upload again, retry after a minute, or wait for the network. onDestroy drops the pending
 * retry and both listeners.
 */
package com.garbenor.waiqing.locate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garbenor.common.NetworkManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;

public class UnusualUploadService extends Service implements EventManager.OnEventListener,Runnable,NetworkManager.OnNetworkChangeListener{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		String[] s = new String[2];
		// If no login is possible the service stops itself, posted so that stopSelf runs after
		// onCreate returns.
		if(IMKernel.canLogin(s)){
			IMKernel.getInstance().initialUserModule(s[0]);
		}else{
			XApplication.getMainThreadHandler().post(new Runnable() {
				public void run() {
					stopSelf();
				}
			});
		}
		AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_UploadUnusual, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		XApplication.getMainThreadHandler().removeCallbacks(this);
		NetworkManager.getInstance().removeNetworkListener(this);
		AndroidEventManager.getInstance().removeEventListener(WQEventCode.HTTP_UploadUnusual, this);
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		requestUpload();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		// the codes are not constant expressions, so no switch
		if(event.getEventCode() == WQEventCode.HTTP_UploadUnusual){
			if(event.isSuccess()){
				// A true return param only comes when no rows were stored, so the service stops;
				// otherwise a batch was sent and deleted, so another round checks for more.
				Boolean bSuccess = event.findReturnParam(Boolean.class);
				if(bSuccess!=null&&bSuccess){
					stopSelf();
				}else{
					requestUpload();
				}
			}else{
				// On failure, retry in 60 s through run() while a network exists, else wait for
				// onNetworkAvailable.
				if(SystemUtils.isNetworkAvailable(UnusualUploadService.this)){
					XApplication.getMainThreadHandler().postDelayed(this, 60*1000);
				}else{
					NetworkManager.getInstance().addNetworkListener(this);
				}
			}
		}
	}

	@Override
	public void run() {
		requestUpload();
	}
	
	protected void requestUpload(){
		AndroidEventManager.getInstance().pushEvent(WQEventCode.HTTP_UploadUnusual);
	}

	@Override
	public void onNetworkChanged() {
		
	}

	@Override
	public void onNetworkAvailable() {
		// Removed first so that one reconnection triggers one upload.
		NetworkManager.getInstance().removeNetworkListener(this);
		requestUpload();
	}
}
