/*
 * Measures how long the user stays on each function screen in experience mode, saves each finished
 * stretch to the local database and uploads all saved stretches. An activity resume starts the
 * current record or switches it to a new function. A pause posts this Runnable with a one-second
 * delay, so a resume inside that second cancels it and the same record continues. Switching
 * function ids, or the delayed run firing, stamps end_time and saves the record on a SaveThread,
 * which then asks the upload thread to send everything. Uploads run on a HandlerThread that is
 * created on demand and quit on user release.
 */
package com.garbenor.waiqing.funtime;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garbenor.common.NetworkManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.core.module.ActivityPauseListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.core.module.HttpLoginListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.simpleimpl.RecentChatActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FunTimeManager implements ActivityResumeListener,
		ActivityPauseListener, Runnable,UserReleaseListener,HttpLoginListener,NetworkManager.OnNetworkChangeListener{

	private static final int What_Upload = 1;
	
	private FunTimeInfo 	mCurFunTimeInfo;
	private UploadHandler 	mHandler;
	
	public FunTimeManager(){
		// Binds the upload event code to a runner posting to /experience/funtime, which
		// UploadHandler invokes through runEvent.
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_UploadFunTime, new SimpleRunner("/experience/funtime"));
	}
	
	@Override
	public void onUserRelease(String user) {
		releaseUploadHandler();
	}
	
	protected synchronized void releaseUploadHandler(){
		if(mHandler != null){
			// Quitting the looper ends the HandlerThread and drops any pending upload message;
			// clearing mHandler lets checkUploadHandler start a new thread on the next login or
			// save.
			mHandler.getLooper().quit();
			mHandler = null;
		}
	}

	@Override
	public void onActivityResume(BaseActivity act) {
		if(WQApplication.isExperience()){		
			String fun_id = getFunId(act);
			if(!TextUtils.isEmpty(fun_id)){
				checkCurFunTimeInfo(fun_id);
				
				// Cancels the delayed close posted by a pause, so moving between tracked screens
				// within a second keeps the record open.
				XApplication.getMainThreadHandler().removeCallbacks(this);
				
				// start_time stays 0 until the first resume, and checkCurFunTimeInfo relies on
				// that to tell a started record from an unstarted one; later resumes keep the
				// first start.
				if(mCurFunTimeInfo.start_time == 0){
					mCurFunTimeInfo.start_time = XApplication.getFixSystemTime();
				}
			}
		}
	}

	@Override
	public void onActivityPause(BaseActivity act) {
		if(WQApplication.isExperience()){
			String fun_id = getFunId(act);
			if(!TextUtils.isEmpty(fun_id)){
				XApplication.getMainThreadHandler().removeCallbacks(this);
				// If no tracked resume cancels this within 1000 ms, run() closes and saves the
				// current record.
				XApplication.getMainThreadHandler().postDelayed(this, 1000);
			}
		}
	}
	
	/**
	 * Uses the id from WUtils first; otherwise chat screens map to "42" and the packages
	 * managereport and analyze map to "41" and "40". Any other activity gets an empty result, and
	 * both lifecycle callbacks then ignore it.
	 */
	public String getFunId(BaseActivity act){
		String fun_id = WUtils.getFunId(act);
		if(TextUtils.isEmpty(fun_id)){
			if(act instanceof RecentChatActivity
					|| act instanceof ChatActivity){
				fun_id = "42";
			}else{
				String packageLastName = FunReflectManager.getPackageLastName(act.getClass());
				if("managereport".equals(packageLastName)){
					fun_id = "41";
				}else if("analyze".equals(packageLastName)){
					fun_id = "40";
				}
			}
		}
		return fun_id;
	}

	@Override
	public void onHttpLogined(Event event, JSONObject joRet) {
		if(WQApplication.isExperience()){
			// The handler must exist first, because sendUploadMessage does nothing while mHandler
			// is null; this sends records left over from earlier sessions.
			checkUploadHandler();
			sendUploadMessage();
		}
	}
	
	/**
	 * Synchronized because it is reached from the main thread through login and from each
	 * SaveThread.
	 */
	protected synchronized void checkUploadHandler(){
		if(mHandler == null){
			HandlerThread handleThread = new HandlerThread("fun_time");
			handleThread.start();
			mHandler = new UploadHandler(handleThread.getLooper());
		}
	}
	
	protected void checkCurFunTimeInfo(String fun_id){
		if(mCurFunTimeInfo == null){
			mCurFunTimeInfo = new FunTimeInfo(String.valueOf(XApplication.getFixSystemTime()), fun_id);
		}else{
			if(!TextUtils.equals(mCurFunTimeInfo.fun_id, fun_id)){
				// A record that was never resumed has start_time 0 and is dropped rather than
				// saved.
				if(mCurFunTimeInfo.start_time != 0){
					mCurFunTimeInfo.end_time = XApplication.getFixSystemTime();
					new SaveThread(mCurFunTimeInfo).start();
				}
				mCurFunTimeInfo = new FunTimeInfo(String.valueOf(XApplication.getFixSystemTime()), fun_id);
			}
		}
	}
	
	@Override
	public void run() {
		// Clearing the record means the next resume starts a fresh one, even for the same
		// function.
		if(mCurFunTimeInfo != null){
			mCurFunTimeInfo.end_time = XApplication.getFixSystemTime();
			new SaveThread(mCurFunTimeInfo).start();
			mCurFunTimeInfo = null;
		}
	}
	
	protected synchronized void sendUploadMessage(){
		if(mHandler != null){
			// The upload thread handles the message, so the database read and the HTTP request
			// stay off the main thread.
			mHandler.sendMessage(mHandler.obtainMessage(What_Upload));
		}
	}

	private class SaveThread extends Thread{
		
		FunTimeInfo mSaveInfo;
		
		public SaveThread(FunTimeInfo fi){
			super();
			mSaveInfo = fi;
		}
		
		@Override
		public void run() {
			// The save runs before the upload is triggered, so readAll on the upload thread
			// already includes this record.
			XDB.getInstance().updateOrInsert(mSaveInfo, true);
			checkUploadHandler();
			sendUploadMessage();
		}
		
	}
	
	private class UploadHandler extends Handler{
		
		public UploadHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == What_Upload){
				List<FunTimeInfo> fis = XDB.getInstance().readAll(FunTimeInfo.class, true);
				if(fis != null && fis.size() > 0){
					JSONArray ja = new JSONArray();
					for(FunTimeInfo fi : fis){
						JSONObject jo = new JSONObject();
						try {
							jo.put("fun_id", fi.fun_id);
							// Times are divided by 1000 and truncated, so 90500 becomes 90.
							jo.put("start_time", fi.start_time/1000);
							jo.put("end_time", fi.end_time/1000);
							ja.put(jo);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					HttpMapValueBuilder builder = new HttpMapValueBuilder();
					builder.put("data", ja.toString());
					Event e = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_UploadFunTime,builder.build());
					// Only the records read before the request are deleted; any saved during it
					// remain for the next upload.
					if(e.isSuccess()){
						for(FunTimeInfo fi : fis){
							XDB.getInstance().delete(fi.getId(), FunTimeInfo.class, true);
						}
					}else{
						if(SystemUtils.isNetworkAvailable(XApplication.getApplication())){
							// While the network reports available, the same upload is retried
							// every five seconds.
							sendMessageDelayed(obtainMessage(What_Upload), 5 * 1000);
						}else{
							// Offline, it waits for onNetworkAvailable, which unregisters and
							// sends the upload again.
							NetworkManager.getInstance().addNetworkListener(FunTimeManager.this);
						}
					}
				}
			}
		}
		
	}

	@Override
	public void onNetworkAvailable() {
		NetworkManager.getInstance().removeNetworkListener(this);
		sendUploadMessage();	
	}

	@Override
	public void onNetworkChanged() {
	}
	
}
