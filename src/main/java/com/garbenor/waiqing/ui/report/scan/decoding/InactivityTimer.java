package com.garbenor.waiqing.ui.report.scan.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scan screen after five minutes without a scan, so the camera does not run on
 * forever. Starts counting when created; onActivity starts the count again.
 */
public final class InactivityTimer {
	
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;
	
	private final Activity mActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mShutdown;
	
	private final Runnable mFinishRunnable = new Runnable() {
		@Override
		public void run() {
			if(!mActivity.isFinishing()){
				mActivity.finish();
			}
		}
	};
	
	public InactivityTimer(Activity activity){
		mActivity = activity;
		onActivity();
	}
	
	public void onActivity(){
		mHandler.removeCallbacks(mFinishRunnable);
		if(!mShutdown){
			mHandler.postDelayed(mFinishRunnable, INACTIVITY_DELAY_MS);
		}
	}
	
	/**
	 * Stops counting for good; call when the screen goes away.
	 */
	public void shutdown(){
		mShutdown = true;
		mHandler.removeCallbacks(mFinishRunnable);
	}
}
