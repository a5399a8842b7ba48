package com.garbenor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbenor.core.XApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches connectivity broadcasts while any listener is registered and tells the listeners
 * about every change, and about the network becoming available.
 */
public class NetworkManager {

	public static interface OnNetworkChangeListener {
		public void onNetworkChanged();

		public void onNetworkAvailable();
	}

	/**
	 * A listener that also gets the raw broadcast.
	 */
	public static interface OnNetworkListener extends OnNetworkChangeListener {
		public void onReceive(Context context);
	}

	private static NetworkManager sInstance;

	private final List<OnNetworkChangeListener>	mListeners = new ArrayList<OnNetworkChangeListener>();
	private BroadcastReceiver					mReceiver;

	public static synchronized NetworkManager getInstance() {
		if (sInstance == null) {
			sInstance = new NetworkManager();
		}
		return sInstance;
	}

	private NetworkManager() {
	}

	public synchronized void addNetworkListener(OnNetworkChangeListener listener) {
		if (listener == null || mListeners.contains(listener)) {
			return;
		}
		mListeners.add(listener);
		if (mReceiver == null) {
			registerReceiver();
		}
	}

	public synchronized void removeNetworkListener(OnNetworkChangeListener listener) {
		mListeners.remove(listener);
		if (mListeners.isEmpty() && mReceiver != null) {
			unregisterReceiver();
		}
	}

	private void registerReceiver() {
		Context context = XApplication.getApplication();
		if (context == null) {
			return;
		}
		mReceiver = new BroadcastReceiver() {
			private boolean mIsFirst = true;

			@Override
			public void onReceive(Context context, Intent intent) {
				// the sticky broadcast delivered right at registration is not a change
				if (mIsFirst) {
					mIsFirst = false;
					if (isInitialStickyBroadcast()) {
						return;
					}
				}
				notifyNetworkChanged(context);
			}
		};
		context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void unregisterReceiver() {
		Context context = XApplication.getApplication();
		try {
			if (context != null) {
				context.unregisterReceiver(mReceiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		mReceiver = null;
	}

	/**
	 * Listeners may remove themselves while being told, so a copy is walked.
	 */
	protected void notifyNetworkChanged(Context context) {
		List<OnNetworkChangeListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<OnNetworkChangeListener>(mListeners);
		}
		boolean bAvailable = isNetworkAvailable(context);
		for (OnNetworkChangeListener l : listeners) {
			if (l instanceof OnNetworkListener) {
				((OnNetworkListener) l).onReceive(context);
			}
			l.onNetworkChanged();
			if (bAvailable) {
				l.onNetworkAvailable();
			}
		}
	}

	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
}
