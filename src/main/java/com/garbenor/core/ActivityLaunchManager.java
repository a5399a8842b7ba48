package com.garbenor.core;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Knows the activity in front and lets intercepters adjust every intent a BaseActivity starts.
 */
public class ActivityLaunchManager {

	public static interface LaunchIntercepter {
		public void onInterceptLaunchActivity(Intent intent, Activity fromActivity);
	}

	private static ActivityLaunchManager sInstance;

	private final List<LaunchIntercepter>	mIntercepters = new ArrayList<LaunchIntercepter>();
	private WeakReference<Activity>			mCurrentActivity;

	public static synchronized ActivityLaunchManager getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityLaunchManager();
		}
		return sInstance;
	}

	private ActivityLaunchManager() {
	}

	public void registerLaunchIntercepter(LaunchIntercepter intercepter) {
		if (!mIntercepters.contains(intercepter)) {
			mIntercepters.add(intercepter);
		}
	}

	/**
	 * The resumed activity, or null when none is.
	 */
	public Activity getCurrentActivity() {
		return mCurrentActivity == null ? null : mCurrentActivity.get();
	}

	void onActivityResumed(Activity activity) {
		mCurrentActivity = new WeakReference<Activity>(activity);
	}

	void onActivityPaused(Activity activity) {
		if (getCurrentActivity() == activity) {
			mCurrentActivity = null;
		}
	}

	public void onLaunchActivity(Intent intent, Activity fromActivity) {
		if (intent == null || intent.getComponent() == null) {
			return;
		}
		for (LaunchIntercepter li : new ArrayList<LaunchIntercepter>(mIntercepters)) {
			li.onInterceptLaunchActivity(intent, fromActivity);
		}
	}
}
