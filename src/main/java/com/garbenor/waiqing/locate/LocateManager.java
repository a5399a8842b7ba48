package com.garbenor.waiqing.locate;

import android.app.Service;
import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.HttpResultHandler;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs the user's locating: the timed uploads of LocateService with the settings of the last
 * LocateInfo, and single timely locates that a leader asks for (UploadTimelyLocationRunner).
 * An upload reply that carries new settings (islocation) replaces them and is announced with
 * WQEventCode.Notify_UploadLocation.
 */
public class LocateManager implements HttpResultHandler,EventManager.OnEventListener{

	/** Sent as the status of a timely locate. */
	public static final String TimelyStatus_Located = "1";
	public static final String TimelyStatus_Fail = "0";

	private static final long TIMELY_LOCATE_TIMEOUT = 30 * 1000;

	private static LocateManager sInstance;

	private LocateInfo mLocateInfo;
	private boolean mLocateInfoRead;
	private final List<LocateServiceListener> mListeners = new ArrayList<LocateServiceListener>();

	public static synchronized LocateManager getInstance(){
		if(sInstance == null){
			sInstance = new LocateManager();
		}
		return sInstance;
	}

	private LocateManager(){
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(WQEventCode.HTTP_UploadLocation, new UploadLocationRunner());
		em.registerEventRunner(WQEventCode.HTTP_UploadTimelyLocation, new UploadTimelyLocationRunner());
		em.addEventListener(WQEventCode.HTTP_AgreeLocus, this);
		em.addEventListener(WQEventCode.HTTP_GetLocateInfo, this);
		XHttpRunner.addHttpResultHandler(this);
	}

	/**
	 * Starts (or re-reads the settings of) the timed locate service. With null the settings kept
	 * from the last LocateInfo are used; the service stops itself unless they ask for locating.
	 */
	public static void startLocateService(LocateInfo li){
		LocateManager lm = getInstance();
		if(li != null){
			lm.setLocateInfo(li);
		}
		XApplication app = XApplication.getApplication();
		try{
			app.startService(new Intent(app, LocateService.class));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void stopLocateService(){
		XApplication app = XApplication.getApplication();
		app.stopService(new Intent(app, LocateService.class));
	}

	/**
	 * Takes one fix now and uploads it for the timely locate request id (a leader's "where are
	 * you"); a failed locate is uploaded with TimelyStatus_Fail and no position.
	 */
	public static void requestTimelyLocate(final String id){
		getInstance();
		XLocationManager.requestGetLocation(new XLocationManager.OnGetLocationListener() {
			@Override
			public void onGetLocationFinished(AMapLocation l, boolean bSuccess) {
				final String uptime = String.valueOf(XApplication.getFixSystemTime() / 1000);
				final boolean located = bSuccess && l != null;
				AndroidEventManager.getInstance().pushEvent(WQEventCode.HTTP_UploadTimelyLocation,
						id, located ? l : null, uptime, located ? TimelyStatus_Located : TimelyStatus_Fail);
			}
		}, TIMELY_LOCATE_TIMEOUT, true);
	}

	public void addLocateServiceListener(LocateServiceListener l){
		synchronized(mListeners){
			if(!mListeners.contains(l)){
				mListeners.add(l);
			}
		}
	}

	/**
	 * The current settings: the last LocateInfo given, or the one kept for the user.
	 */
	public synchronized LocateInfo getLocateInfo(){
		if(mLocateInfo == null && !mLocateInfoRead){
			mLocateInfoRead = true;
			mLocateInfo = XDB.getInstance().readFirst(LocateInfo.class, true);
		}
		return mLocateInfo;
	}

	private synchronized void setLocateInfo(LocateInfo li){
		mLocateInfo = li;
		mLocateInfoRead = true;
		XDB.getInstance().updateOrInsert(li, true);
	}

	@Override
	public void onHandleHttpResult(Event event, String url, RequestParams params, String result, JSONObject jo) {
		if(URLUtils.UploadLocation.equals(url) && jo != null && jo.has("islocation")){
			final LocateInfo li = new LocateInfo(jo);
			setLocateInfo(li);
			if(li.islocation != 1){
				stopLocateService();
			}
			AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_UploadLocation, li);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		// The settings fetched are kept, also those still waiting for consent.
		if(event.getEventCode() == WQEventCode.HTTP_GetLocateInfo && event.isSuccess()){
			LocateInfo li = event.findReturnParam(LocateInfo.class);
			if(li != null){
				setLocateInfo(li);
			}
		}
		// Agreeing to be located turns the pending settings on.
		if(event.getEventCode() == WQEventCode.HTTP_AgreeLocus && event.isSuccess()){
			LocateInfo li = getLocateInfo();
			if(li != null && li.islocation == 2){
				li.islocation = 1;
				startLocateService(li);
			}
		}
	}

	void notifyLocateServiceCreated(Service service){
		for(LocateServiceListener l : copyListeners()){
			l.onLocateServiceCreated(service);
		}
	}

	void notifyLocateStarted(Service service){
		for(LocateServiceListener l : copyListeners()){
			l.onLocateStarted(service);
		}
	}

	void notifyLocateServiceDestroyed(Service service){
		for(LocateServiceListener l : copyListeners()){
			l.onLocateServiceDestroyed(service);
		}
	}

	private List<LocateServiceListener> copyListeners(){
		synchronized(mListeners){
			return new ArrayList<LocateServiceListener>(mListeners);
		}
	}
}
