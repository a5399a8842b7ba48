package com.garbenor.core;

import android.os.Handler;
import android.os.Looper;

/**
 * The application's EventManager: results are delivered on the main thread.
 */
public class AndroidEventManager extends EventManager {

	private static AndroidEventManager sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized AndroidEventManager getInstance() {
		if (sInstance == null) {
			sInstance = new AndroidEventManager();
		}
		return sInstance;
	}

	protected AndroidEventManager() {
	}

	@Override
	protected void deliver(Runnable r) {
		mHandler.post(r);
	}

	@Override
	protected boolean canDeliverNow() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
